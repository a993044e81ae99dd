/*
 * Stand-in for the identity manager's openidm object, which no registry serves: an in-memory store
 * of resources (managed/user, system/freeipa/role, repo/link, ...), each a list of objects, as
 * read from the start's data file.
 */
class InMemoryOpenidm implements OpenidmI {
    Map<String, List<Map>> resources

    InMemoryOpenidm(Map resources) {
        this.resources = resources
    }

    private List<Map> objects(resource) {
        resources.computeIfAbsent(resource.toString().replaceAll('/+$', '')) { [] }
    }

    // _queryFilter '<field> eq|sw "<value>"' or '<field> eq true|false'; else _queryId, where an
    // object matches when each other parameter equals its field.
    Map query(String resource, Map params) {
        def matches
        if (params._queryFilter) {
            def filter = params._queryFilter =~ /^(\S+) (eq|sw) (?:"(.*)"|(true|false))$/
            if (!filter.matches()) {
                throw new IllegalArgumentException('unsupported filter: ' + params._queryFilter)
            }
            def (field, operator, text, flag) = filter[0].drop(1)
            def value = text != null ? text : Boolean.valueOf(flag)
            matches = objects(resource).findAll {
                operator == 'eq' ? it[field] == value : it[field]?.toString()?.startsWith(value)
            }
        } else {
            def fields = params.findAll { it.key != '_queryId' }
            matches = objects(resource).findAll { object -> fields.every { object[it.key] == it.value } }
        }
        [result: matches]
    }

    Map query(String resource, Map params, List fields) {
        query(resource, params)
    }

    Map read(String resource, List fields) {
        def slash = resource.lastIndexOf('/')
        objects(resource.substring(0, slash)).find { it._id == resource.substring(slash + 1) }
    }

    // endpoint/buildUserName: the first letter of firstName and the lastName, in lower case.
    Map read(String resource, Map params) {
        if (resource != 'endpoint/buildUserName') {
            throw new UnsupportedOperationException(resource)
        }
        [result: [userName: (params.firstName.take(1) + params.lastName).toLowerCase()]]
    }

    Map read(id) {
        read(id.toString(), (List) null)
    }

    Map create(resource, id, content) {
        def created = content + [_id: id]
        objects(resource) << created
        created
    }

    Map delete(resource, id) {
        def found = objects(resource).find { it._id == id }
        objects(resource).remove(found)
        found
    }

    Map action(String resource, String actionName, Map content, Map params) {
        throw new UnsupportedOperationException('action')
    }
}
