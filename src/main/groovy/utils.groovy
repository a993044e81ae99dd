/*
 * Shared helpers and classes of the workflow scripts. The host evaluates this text followed by a
 * script's text, with openidm, execution and logger bound, so it holds no import.
 */

// km3net members are reached through antares.
def addKm3netToAntares(List list) {
    'antares' in list ? list + 'km3net' : list
}

def idm_generatePassword() {
    def chars = (('a'..'z') + ('A'..'Z') + ('0'..'9')).join()
    def random = new java.security.SecureRandom()
    (1..16).collect { chars[random.nextInt(chars.size())] }.join()
}

/**
 * An object of the identity manager, given by its id or by its map of fields, whose fields read
 * as properties.
 */
class IdmObject {
    def openidm
    def id
    def object = [:]

    IdmObject(openidm, idOrMap) {
        this.openidm = openidm
        if (idOrMap instanceof Map) {
            object = idOrMap
            id = idOrMap._id
        } else {
            id = idOrMap
        }
    }

    def propertyMissing(String name) {
        object[name]
    }
}

/** A managed/user. */
class Identity extends IdmObject {
    def fields

    Identity(openidm, idOrMap) {
        super(openidm, idOrMap)
    }

    def path() {
        'user/'
    }

    def exists() {
        openidm.read('managed/' + path() + getId(), ['_id']) != null
    }

    def returnFields(fields) {
        this.fields = fields
        this
    }

    def get() {
        openidm.read('managed/' + path() + getId(), fields)
    }

    def accountsOfType(system) {
        openidm.query('repo/link', [_queryId: 'links-for-firstId', linkType: 'openidm2' + system + 'account', firstId: getId()]).result
    }

    def buildUserName() {
        openidm.read('endpoint/buildUserName', [firstName: object.givenName, lastName: object.sn]).result.userName
    }

    // Without an id or a userName, the userName is generated from the names.
    def create() {
        if (!getId() && !object.userName) {
            object.userName = buildUserName()
        }
        createWithId(getId() ?: object.userName)
    }

    def createWithId(id) {
        openidm.create('managed/' + path(), id, object)
    }
}

class IdentityLookup {
    def openidm

    IdentityLookup(openidm) {
        this.openidm = openidm
    }

    def getResourcePath() {
        'managed/user'
    }

    def homonymes(givenName, sn) {
        if (!givenName || !sn) {
            return []
        }
        openidm.query(getResourcePath(), [_queryId: 'homonyme', givenName: givenName, sn: sn], ['*']).result
    }
}

/** An account of a connected system, linked to its owning identity. */
class SystemAccount extends IdmObject {
    def system

    SystemAccount(openidm, system, idOrMap) {
        super(openidm, idOrMap)
        this.system = system
    }

    def getResourcePath() {
        'system/' + system + '/account/' + getId()
    }

    def linkType() {
        'openidm2' + system + 'account'
    }

    def owner() {
        openidm.query('repo/link', [_queryId: 'links-for-linkQualifier', linkType: linkType(), linkQualifier: object.userName]).result[0]
    }
}

class ResedaUser extends SystemAccount {
    ResedaUser(openidm, idOrMap) {
        super(openidm, 'reseda', idOrMap)
    }
}

class IDMAccount extends SystemAccount {
    IDMAccount(openidm, idOrMap) {
        super(openidm, 'freeipa', idOrMap)
    }

    def linkType() {
        'openidm2computingaccount'
    }
}

class CCAccount extends SystemAccount {
    CCAccount(openidm, idOrMap) {
        super(openidm, 'cc', idOrMap)
    }
}

class KeycloakAccount extends SystemAccount {
    KeycloakAccount(openidm, idOrMap) {
        super(openidm, 'keycloak', idOrMap)
    }
}

class SystemAccountLookup {
    def openidm
    def system
    def nameField = 'userName'

    SystemAccountLookup(openidm, system) {
        this.openidm = openidm
        this.system = system
    }

    def getResourcePath() {
        'system/' + system + '/account'
    }

    def queryByFieldValue(field, value) {
        openidm.query(getResourcePath(), [_queryFilter: field + ' eq "' + value + '"'], ['*']).result
    }

    def getByName(name) {
        def found = queryByFieldValue(nameField, name)
        found ? found[0] : null
    }
}

/** The groups of the freeipa system, found by name. */
class IDMCollaborationLookup extends SystemAccountLookup {
    IDMCollaborationLookup(openidm) {
        super(openidm, 'freeipa')
        nameField = 'name'
    }

    def getResourcePath() {
        'system/freeipa/group'
    }
}

class Role extends IdmObject {
    Role(openidm, idOrMap) {
        super(openidm, idOrMap)
    }

    def getResourcePath() {
        'system/freeipa/role/' + getId()
    }
}
