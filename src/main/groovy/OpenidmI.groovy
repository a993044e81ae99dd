/**
 * Declares the query, read, create, delete and action calls an implementation must provide, each
 * returning a Map.
 */
interface OpenidmI {
    Map query(String resource, Map map)
    Map query(String resource, Map map, List list)
    Map read(String resource, List fields)
    Map read(id)
    Map create(objectClass, object, params)
    Map delete(objectClass, id)
    Map action(String resource, String actionName, Map content, Map params)
}
