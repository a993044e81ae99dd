/*
 * Runs the computing_tokenizeGroups script with a comma-separated groups binding and checks that
 * the script replaces that variable with a list.
 */
import org.junit.Test

class FormatGroupsTest extends BaseTest {

    String myScript() {
        'computing_tokenizeGroups'
    }

    private List getGroups(String groups) {
        binding.setVariable('groups', groups)

        def result = run()
        result.getVariable('groups')
    }

    @Test
    public void testOK() {
        assert ['one', 'two'] == this.getGroups('one,two')
    }

    @Test
    public void testSpaces() {
        // Spaces after commas are trimmed.
        assert ['one', 'two'] == this.getGroups('one, two')
    }
}
