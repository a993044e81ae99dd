/*
 * The start, in place of the identity manager that runs the workflow scripts:
 *   mvn -q compile exec:java -Dexec.args="<script> <data.json>"
 * <script> is a script name under src/main/groovy or the path of a .groovy file. It binds openidm
 * (an InMemoryOpenidm over the data file's resources), execution, logger and each of the data
 * file's variables, evaluates utils.groovy's text followed by the script's, then prints
 * execution's variables as JSON on one line.
 */
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.slf4j.LoggerFactory

class RunScript {
    static void main(String[] args) {
        def (script, dataFile) = args
        def scriptFile = script.endsWith('.groovy') ? new File(script) : new File('src/main/groovy/' + script + '.groovy')
        def data = new JsonSlurper().parse(new File(dataFile))

        def binding = new Binding()
        data.variables?.each { name, value -> binding.setVariable(name, value) }
        binding.setVariable('openidm', new InMemoryOpenidm(data.resources ?: [:]))
        binding.setVariable('execution', new ExecutionEnv())
        binding.setVariable('logger', LoggerFactory.getLogger(scriptFile.name))

        new GroovyShell(binding).evaluate(new File('src/main/groovy/utils.groovy').text + scriptFile.text)
        println JsonOutput.toJson(binding.getVariable('execution').variables)
    }
}
