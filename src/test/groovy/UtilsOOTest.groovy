/*
 * Unit tests for the identity and account wrappers, run against stubbed OpenIDM access. Each
 * scenario builds a fresh StubFor over OpenidmI and declares the calls it expects as read, query
 * or create closures. Those closures assert the exact resource path and parameters the wrapper
 * sends, then return canned maps. The wrapper under test gets the stub's proxyInstance, so a call
 * the stub doesn't expect, or one with different arguments, fails the test.
 */
import groovy.mock.interceptor.StubFor
import org.junit.Before
import org.junit.Test

class UtilsOOTest {

    /**
     * Reassigned before each scenario so that demands declared for one block never serve calls
     * made in another.
     */
    private StubFor openidmMock

    @Before
    void setUp() {}

    @Test
    void identity() {

        // exists() reads managed/user/<id> asking only for '_id', and treats any non-null reply as
        // an existing user.
        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.read { path, fields ->
            assert path == 'managed/user/exists'
            assert fields == ['_id']
            return ['_id': 'exists', 'userName': 'exists', 'givenName':'prenom']
        }
        def user = new Identity(openidmMock.proxyInstance(), 'exists')
        assert user.exists()

        // A null read result is the not-found case, so exists() must return false here.
        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.read { path, fields ->
            assert path == 'managed/user/notexists'
            assert fields == ['_id']
            return null
        }
        user = new Identity(openidmMock.proxyInstance(), 'notexists')
        assert !user.exists()

        // One stub serves both calls below. returnFields(['givenName']).get() does the read, and
        // accountsOfType('computing') does the repo/link query.
        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.read { path, fields ->
            assert path == 'managed/user/exists'
            return ['_id': 'exists', 'userName': 'exists', 'givenName':'prenom']
        }
        openidmMock.demand.query { path, params ->
            assert path == 'repo/link'
            // The link type comes from the system name: 'computing' becomes
            // 'openidm2computingaccount'. The identity's own id is used as firstId.
            assert params == ['_queryId': 'links-for-firstId', 'linkType': 'openidm2computingaccount', 'firstId': 'exists']
            return ['result': [['firstId': 'exists']]]
        }
        user = new Identity(openidmMock.proxyInstance(), 'exists')
        assert 'user/' == user.path()
        assert 'prenom' == user.returnFields(['givenName']).get().givenName
        // The size is the number of link entries under 'result'; one entry here.
        assert 1 == user.accountsOfType('computing').size()

        // When built from a map, getId() is taken from the map's '_id' entry, and no stub call is
        // expected.
        user = new Identity(new StubFor(OpenidmI), ['_id': 'id', 'userName': 'exists'])
        assert 'id' == user.getId()

        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.query { path, params ->
            assert path == 'repo/link'
            assert params == ['_queryId': 'links-for-firstId', 'linkType': 'openidm2computingaccount', 'firstId': 'existsNoAccounts']
            return ['result': []]
        }
        user = new Identity(openidmMock.proxyInstance(), 'existsNoAccounts')
        assert 0 == user.accountsOfType('computing').size()

        openidmMock = new StubFor(OpenidmI)
        // buildUserName() maps givenName to firstName and sn to lastName for the endpoint call. It
        // returns the nested result.userName.
        openidmMock.demand.read { path, params ->
            assert path == 'endpoint/buildUserName'
            assert params == ['firstName': 'Henri', 'lastName': 'Miller']
            return ['result': ['userName': 'generated']]
        }
        user = new Identity(openidmMock.proxyInstance(), ['givenName': 'Henri', 'sn':'Miller'])
        assert 'Henri' == user.givenName
        assert 'generated' == user.buildUserName()

        openidmMock = new StubFor(OpenidmI)
        // With only a string id, create() posts an empty object under that id as uid.
        openidmMock.demand.create { path, uid, object ->
            assert path == 'managed/user/'
            assert uid == 'new'
            assert object == [:]
            return ['_id': 'new']
        }
        user = new Identity(openidmMock.proxyInstance(), 'new')
        assert ['_id': 'new'] == user.create()

        // With a map lacking userName, create() first generates a name through the endpoint. It
        // then uses that name as the uid and adds it to the posted object: 'Prenom'/'Nom' gives
        // 'pnom'.
        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.read { path, params ->
            assert path == 'endpoint/buildUserName'
            assert params == ['firstName': 'Prenom', 'lastName': 'Nom']
            return ['result': ['userName': 'pnom']]
        }
        openidmMock.demand.create { path, uid, object ->
            assert path == 'managed/user/'
            assert uid == 'pnom'
            assert object == ['userName':'pnom', 'givenName': 'Prenom', 'sn': 'Nom']
            return ['_id': 'pnom','userName': 'pnom']
        }
        user = new Identity(openidmMock.proxyInstance(), ['givenName': 'Prenom', 'sn':'Nom'])
        assert ['_id': 'pnom','userName': 'pnom'] == user.create()

        openidmMock = new StubFor(OpenidmI)
        // createWithId() takes the uid from its argument and posts the map unchanged, with no name
        // generation.
        openidmMock.demand.create { path, uid, object ->
            assert path == 'managed/user/'
            assert uid == 'new'
            assert object == ['userName': 'new']
            return ['_id': 'new', 'userName': 'new']
        }
        user = new Identity(openidmMock.proxyInstance(), ['userName': 'new'])
        assert ['_id': 'new', 'userName': 'new'] == user.createWithId('new')
    }

    @Test
    void identityLookup() {

        openidmMock = new StubFor(OpenidmI)
        // homonymes queries managed/user with the 'homonyme' query id and also passes a fields
        // argument, hence the three-parameter closure.
        openidmMock.demand.query { path, params , fields ->
            assert path == 'managed/user'
            assert params == ['_queryId': 'homonyme', 'givenName': 'Dummyprenom', 'sn': 'Dummynom']
            return ['result': [['userName': 'homonyme1'], ['userName': 'homonyme2']]]
        }
        def userLookup = new IdentityLookup(openidmMock.proxyInstance())
        assert 'managed/user' == userLookup.getResourcePath()
        // A null or empty first name or last name returns an empty list before any query. A query
        // here would reach the closure and fail its params assertion.
        assert [] == userLookup.homonymes(null, null)
        assert [] == userLookup.homonymes('', null)
        assert [] == userLookup.homonymes(null, '')
        assert 2 == userLookup.homonymes('Dummyprenom', 'Dummynom').size()
    }

    @Test
    void systemAccount() {

        // The resource path is system/<system>/account/<id>. The link type is built from the
        // system name.
        def account = new SystemAccount(new StubFor(OpenidmI).proxyInstance(), 'computing', 'id')
        assert 'system/computing/account/id' == account.getResourcePath()
        assert 'computing' == account.getSystem()
        assert 'id' == account.getId()
        assert 'openidm2computingaccount' == account.linkType()

        account = new SystemAccount(new StubFor(OpenidmI).proxyInstance(), 'computing', ['_id': 'id', 'userName': 'exists'])
        assert 'id' == account.getId()

        openidmMock = new StubFor(OpenidmI)
        // owner() looks up the link by qualifier, using the account's userName as linkQualifier.
        // It returns the first link entry, whose firstId names the owning identity.
        openidmMock.demand.query { path, params ->
            assert path == 'repo/link'
            assert params == ['_queryId': 'links-for-linkQualifier', 'linkType': 'openidm2computingaccount', 'linkQualifier': 'login']
            return ['result': [['firstId': 'identity']]]
        }
        account = new SystemAccount(openidmMock.proxyInstance(), 'computing', ['userName': 'login'])
        assert 'login' == account.userName
        assert 'identity' == account.owner().firstId

        account = new ResedaUser(new StubFor(OpenidmI).proxyInstance(), 'id-reseda')
        assert 'reseda' == account.getSystem()
        assert 'id-reseda' == account.getId()
        assert 'openidm2resedaaccount' == account.linkType()

        // IDMAccount uses system 'freeipa' for paths but keeps the computing link type, so
        // linkType is not always derived from getSystem().
        account = new IDMAccount(new StubFor(OpenidmI).proxyInstance(), '2894')
        assert 'freeipa' == account.getSystem()
        assert '2894' == account.getId()
        assert 'openidm2computingaccount' == account.linkType()

        account = new CCAccount(new StubFor(OpenidmI).proxyInstance(), '2894')
        assert 'cc' == account.getSystem()
        assert '2894' == account.getId()
        assert 'openidm2ccaccount' == account.linkType()

        account = new KeycloakAccount(new StubFor(OpenidmI).proxyInstance(), 'kcid')
        assert 'keycloak' == account.getSystem()
        assert 'kcid' == account.getId()
        assert 'openidm2keycloakaccount' == account.linkType()
    }

    @Test
    void systemAccountLookup() {

        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.query { path, params , fields ->
            assert path == 'system/computing/account'
            // getByName turns the name into an equality filter on userName against
            // system/<system>/account.
            assert params == ['_queryFilter': 'userName eq "login"']
            return ['result': []]
        }

        def accLookup = new SystemAccountLookup(openidmMock.proxyInstance(), 'computing')
        assert 'system/computing/account' == accLookup.getResourcePath()
        // An empty result list makes getByName return null rather than an empty list.
        assert null == accLookup.getByName('login')

        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.query { path, params , fields ->
            return ['result': []]
        }
        // queryByFieldValue returns the result list itself, so no match yields [] instead of null.
        assert [] == new SystemAccountLookup(openidmMock.proxyInstance(), 'computing').queryByFieldValue('userName', 'login')

        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.query { path, params , fields ->
            return ['result': [['userName': 'login']]]
        }
        // With a single match, getByName returns that entry's map.
        assert 'login' == new SystemAccountLookup(openidmMock.proxyInstance(), 'computing').getByName('login').userName
    }

    @Test
    void IDMCollaborationLookup() {

        openidmMock = new StubFor(OpenidmI)
        // The collaboration lookup targets freeipa groups and filters on 'name' instead of
        // 'userName'.
        openidmMock.demand.query { path, params , fields ->
            assert path == 'system/freeipa/group'
            assert params == ['_queryFilter': 'name eq "collab"']
            return ['result': []]
        }

        def accLookup = new IDMCollaborationLookup(openidmMock.proxyInstance())
        assert 'system/freeipa/group' == accLookup.getResourcePath()
        // As with account lookup, no matching group yields null from getByName.
        assert null == accLookup.getByName('collab')

        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.query { path, params , fields ->
            return ['result': []]
        }
        assert [] == new IDMCollaborationLookup(openidmMock.proxyInstance()).queryByFieldValue('name', 'collab')

        openidmMock = new StubFor(OpenidmI)
        openidmMock.demand.query { path, params , fields ->
            return ['result': [['name': 'collab']]]
        }
        // A single matching group comes back as its map, so its name can be read directly.
        assert 'collab' == new IDMCollaborationLookup(openidmMock.proxyInstance()).getByName('collab').name
    }

    @Test
    void IDMRole() {

        // A role's resource path is system/freeipa/role/<id>, and building it needs no stub calls.
        def role = new Role(new StubFor(OpenidmI).proxyInstance(), 'roleid')
        assert 'system/freeipa/role/roleid' == role.getResourcePath()
    }
}
