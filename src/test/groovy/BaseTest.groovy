/*
 * Evaluates a Groovy script under test in a GroovyShell and returns the ExecutionEnv it populated.
 * setUp gives each test a fresh binding with a stub openidmcontext, an empty ExecutionEnv, a
 * logger and a MockFor of OpenidmI. Tests add expectations to openidmMock, then call run.
 */
import groovy.mock.interceptor.MockFor
import org.junit.Before
import org.slf4j.LoggerFactory

abstract class BaseTest {
    def binding
    public MockFor openidmMock
    def scriptUtil = new File("../../main/groovy/utils.groovy")

    @Before
    void setUp() {
        def logger = LoggerFactory.getLogger(this.class)
        binding = new Binding()
        def openidmcontextMap = [
                "parent": [
                        "authorization": [
                                "id": new Object() {
                                    String getObject() {
                                        return "validator"
                                    }

                                }
                        ]
                ]
        ]
        binding.setVariable("openidmcontext", openidmcontextMap)
        binding.setVariable("execution", new ExecutionEnv())
        binding.setVariable("logger", logger)

        openidmMock = new MockFor(OpenidmI.class)
    }

    String myScript() {
        // For a class named Foo_Test this yields Foo, so run loads Foo.groovy.
        getClass().getName().replaceAll("_Test", "")
    }

    protected ExecutionEnv run() {
        // The proxy is built here, not in setUp, so expectations a test adds after setUp are
        // included; they are verified once the script has run.
        def openidm = openidmMock.proxyInstance()
        binding.setVariable("openidm", openidm)
        // the shared utils script is prepended to the script under test
        def scriptAsString = scriptUtil.text + new File("../../main/groovy/" + myScript() + ".groovy").text
        GroovyShell shell = new GroovyShell(binding)
        shell.evaluate(scriptAsString)
        openidmMock.verify(openidm)
        binding.getVariable("execution")
    }


}
