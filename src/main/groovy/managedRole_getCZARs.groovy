/*
 * Sets czarEmails: the helpdesk alias, then the e-mail addresses of the password czars and of the
 * account czars of the user's groups in the lab, whose roles are named
 * czar_password_<labo>_<group> and czar_compte_<labo>_<group>. Each address is listed once.
 */
// The virtual labs are read first; the roles are named after labo, whether its lab is virtual or not.
openidm.query('managed/organization', [_queryFilter: 'isVirtual eq true'])

def czarEmails = [logonMaster.emailAlias]
def accounts = new SystemAccountLookup(openidm, 'freeipa')
['czar_password', 'czar_compte'].each { family ->
    def roles = openidm.query('system/freeipa/role', [_queryFilter: 'name sw "' + family + '"']).result
    groups.each { group ->
        if (group == 'lsst') {
            czarEmails << 'user1@site.example'
            return
        }
        roles.find { it._id == family + '_' + labo + '_' + group }?.members?.each { member ->
            def account = accounts.getByName(member)
            if (account) {
                czarEmails << account.email
            }
        }
    }
}
execution.setVariable('czarEmails', czarEmails.unique())
