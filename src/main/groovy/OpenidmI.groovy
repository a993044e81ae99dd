/**
 * Declares the query, read, create, delete and action calls an implementation must provide, each
 * returning a Map.
 */
interface OpenidmI {
    Map query(String resource, Map params)
    Map query(String resource, Map params, List fields)
    Map read(String resource, List fields)
    Map read(id)
    Map create(resource, id, content)
    Map delete(resource, id)
    Map action(String resource, String actionName, Map content, Map params)
}
