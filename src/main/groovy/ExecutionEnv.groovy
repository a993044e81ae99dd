/**
 * Keeps script variables in a map by name; unknown names read as null.
 */
class ExecutionEnv {
    def variables = [:]

    void setVariable(def name, def value) {
        variables [name] = value
    }

    def getVariable(def name) {
        variables [name]
    }

}
