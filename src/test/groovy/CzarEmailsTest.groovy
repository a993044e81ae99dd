/*
 * Unit tests for the managedRole_getCZARs script, run through BaseTest by binding the user's lab
 * code, lab record and groups, then checking the czarEmails list the script leaves behind. Each
 * test starts from setUp, which binds the helpdesk alias and queues a mocked organization query
 * returning the virtual labs. Most tests then queue a password-role query with its account
 * lookups, followed by the same for compte roles. The role fixtures mix lab-wide, group and dummy
 * roles, so each expected list shows which roles the script is meant to pick. Account lookups echo
 * the requested login, so expected addresses equal role member names.
 */
import org.junit.Before
import org.junit.Test

class CzarEmailsTest extends BaseTest {

    /**
     * Organizations returned by the isVirtual query queued in setUp; vl1 is listed here, which is
     * what the virtual-lab tests pair with isVirtual "1".
     */
    def virtualLabos = [
        [
            code: "vl1",
        ],
        [
            code: "vl2",
        ],
    ]

    /**
     * Roles returned for the czar_password prefix query, with ids shaped
     * czar_password_<lab>_<group>. The dummy and _all entries are decoys: no expected list
     * contains dummy@dummy or any _all member except cp1@l1, which l1_g3 shares with l1_all.
     */
    def czarsPwd = [
        [
            _id: "czar_password_dummy_all",
            members: [
                "dummy@dummy",
            ],
        ],
        [
            _id: "czar_password_dummy_g1",
            members: [
                "dummy@dummy",
            ],
        ],
        [
            _id: "czar_password_l1_all",
            members: [
                "cp1@l1",
                "cp2@l1",
            ],
        ],            
        [
            _id: "czar_password_l1_dummy",
            members: [
                "dummy@dummy",
            ],
        ],
        [
            _id: "czar_password_l1_g1",
            members: [
                "cp1@l1g1",
                "cp2@l1g1",
            ],
        ],
        [
            _id: "czar_password_l1_g2",
            members: [
                "cp1@l1g2",
            ],
        ],
        [
            _id: "czar_password_l1_g3",
            members: [
                "cp1@l1",
            ],
        ],         
        [
            _id: "czar_password_vl1_all",
            members: [
                "cp1@vl1",
                "cp2@vl1",
            ],
        ],
        [
            _id: "czar_password_vl1_dummy",
            members: [
                "dummy@dummy",
            ],
        ],    
        [
            _id: "czar_password_vl1_g1",
            members: [
                "cp1@vl1g1",
                "cp2@vl1g1",
            ],
        ],
        [
            _id: "czar_password_vl1_g2",
            members: [
                "cp1@vl1g2",
            ],
        ],

    ]

    /**
     * Same layout as czarsPwd for the czar_compte prefix, with cc instead of cp in member names,
     * so each expected list can tell the two role families apart.
     */
    def czarsCompte = [
        [
            _id: "czar_compte_dummy_all",
            members: [
                "dummy@dummy",
            ],
        ],
        [
            _id: "czar_compte_dummy_g1",
            members: [
                "dummy@dummy",
            ],
        ],
        [
            _id: "czar_compte_l1_all",
            members: [
                "cc1@l1",
                "cc2@l1",
            ],
        ],            
        [
            _id: "czar_compte_l1_dummy",
            members: [
                "dummy@dummy",
            ],
        ],
        [
            _id: "czar_compte_l1_g1",
            members: [
                "cc1@l1g1",
                "cc2@l1g1",
            ],
        ],
        [
            _id: "czar_compte_l1_g2",
            members: [
                "cc1@l1g2",
            ],
        ],
        [
            _id: "czar_compte_l1_g3",
            members: [
                "cc1@l1",
            ],
        ],         
        [
            _id: "czar_compte_vl1_all",
            members: [
                "cc1@vl1",
                "cc2@vl1",
            ],
        ],
        [
            _id: "czar_compte_vl1_dummy",
            members: [
                "dummy@dummy",
            ],
        ],    
        [
            _id: "czar_compte_vl1_g1",
            members: [
                "cc1@vl1g1",
                "cc2@vl1g1",
            ],
        ],
        [
            _id: "czar_compte_vl1_g2",
            members: [
                "cc1@vl1g2",
            ],
        ],
    ]

    @Override 
    String myScript() {
        return "managedRole_getCZARs"
    }

    /**
     * Queues the password-role query, then exactly n account lookups. n must equal the number of
     * distinct members the script should resolve, e.g. 2 for group g1 of l1 (cp1@l1g1, cp2@l1g1);
     * otherwise the n..n demand range is not met.
     */
    private void demandCzarsPasswordNTimes(int n) {
        openidmMock.demand.query { path, params ->
            assert "system/freeipa/role" == path
            assert [
                _queryFilter:'name sw "czar_password"'
            ] == params
            return [ result: czarsPwd ]
        }
        // the account lookup echoes the login taken from the query filter as user name and e-mail
        openidmMock.demand.query(n..n) { path, params, fields ->
            assert "system/freeipa/account" == path
            // Takes the third space-separated token of the filter and strips double quotes, so a
            // filter of the form <field> eq "cp1@l1" yields cp1@l1.
            def login = params._queryFilter.split(" ")[2].replaceAll("\"", "")
            return [ 
                result: [
                [
                    userName: login,
                    email: login,
                ]
                ]
            ]
        }
    }

    /**
     * Mirror of demandCzarsPasswordNTimes for the czar_compte prefix. Tests call it after the
     * password version, matching expected lists that put all cp addresses before cc addresses.
     */
    private void demandCzarsCompteNTimes(int n) {
        openidmMock.demand.query { path, params ->
            assert "system/freeipa/role" == path
            assert [
                _queryFilter:'name sw "czar_compte"'
            ] == params
            return [ result: czarsCompte ]
        }
        openidmMock.demand.query(n..n) { path, params, fields ->
            assert "system/freeipa/account" == path
            def login = params._queryFilter.split(" ")[2].replaceAll("\"", "")
            return [ 
                result: [
                [
                    userName: login,
                    email: login,
                ]
                ]
            ]
        }
    }

    /**
     * Runs the script once and reads czarEmails from the value run() returns, so every mock demand
     * must be queued before calling it.
     */
    protected List getMails() {
        def result = this.run()
        return result.getVariable("czarEmails")
    }

    @Before
    @Override
    public void setUp() {
        super.setUp()
        // This alias is expected as the first entry of every result list below.
        binding.setVariable("logonMaster", [emailAlias: "helpdesk@site.example"])
        // Queued before any test's own demands, so the organization lookup is the first query
        // every test expects the script to make.
        openidmMock.demand.query { path, params ->
            assert "managed/organization" == path
            assert [
                _queryFilter: "isVirtual eq true"
            ] == params
            return [ result: virtualLabos ]
        }
    }

    @Test
    public void testNotDuplicate() {
        // Group g3 maps to the l1_g3 roles, whose only members cp1@l1 and cc1@l1 are also in the
        // l1_all roles. One lookup per family and a single entry for each show that an address is
        // reported once.
        binding.setVariable("labo", "l1")
        binding.setVariable("userLabo", [
            _id: "l1", 
            isVirtual: "0",
        ])
        binding.setVariable("groups", [ "g3" ])

        this.demandCzarsPasswordNTimes(1)
        this.demandCzarsCompteNTimes(1)

        def emails = this.getMails()

        assert emails == [
            "helpdesk@site.example",
            "cp1@l1",
            "cc1@l1",
        ]
    }

    @Test
    public void testNonVirtualLaboOneGroup() {
        binding.setVariable("labo", "l1")
        binding.setVariable("userLabo", [
            _id: "l1",
            isVirtual: "0",
        ])
        binding.setVariable("groups", [ "g1" ])

        // Two lookups per family, one per member of the l1_g1 roles; the l1_all members are
        // expected to be left out.
        this.demandCzarsPasswordNTimes(2)
        this.demandCzarsCompteNTimes(2)

        def emails = this.getMails()

        assert emails == [
            "helpdesk@site.example",
            "cp1@l1g1",
            "cp2@l1g1",
            "cc1@l1g1",
            "cc2@l1g1",
        ]
    }

    @Test
    public void testNonVirtualLaboTwoGroups() {
        binding.setVariable("labo", "l1")
        binding.setVariable("userLabo", [
            _id: "l1", 
            isVirtual: "0",
        ])
        binding.setVariable("groups", [ "g1", "g2" ])

        // Three lookups per family: two members of l1_g1 plus one of l1_g2. Within each family,
        // results follow the order of the groups list.
        this.demandCzarsPasswordNTimes(3)
        this.demandCzarsCompteNTimes(3)

        def emails = this.getMails()

        assert emails == [
            "helpdesk@site.example",
            "cp1@l1g1",
            "cp2@l1g1",
            "cp1@l1g2",
            "cc1@l1g1",
            "cc2@l1g1",
            "cc1@l1g2",
        ]
    }

    @Test
    public void testVirtualLaboOneGroup() {
        // vl1 is both returned by the organization query and flagged isVirtual "1", so the vl1_*
        // roles are expected rather than l1_* ones.
        binding.setVariable("labo", "vl1")
        binding.setVariable("userLabo", [
            _id: "vl1",
            isVirtual: "1",
        ])
        binding.setVariable("groups", [ "g1" ])

        this.demandCzarsPasswordNTimes(2)
        this.demandCzarsCompteNTimes(2)

        def emails = this.getMails()

        assert emails == [
            "helpdesk@site.example",
            "cp1@vl1g1",
            "cp2@vl1g1",
            "cc1@vl1g1",
            "cc2@vl1g1",
        ]
    }

    @Test
    public void testVirtualLaboTwoGroups() {
        binding.setVariable("labo", "vl1")
        binding.setVariable("userLabo", [
            _id: "vl1",
            isVirtual: "1",
        ])
        binding.setVariable("groups", [ "g1", "g2" ])

        this.demandCzarsPasswordNTimes(3)
        this.demandCzarsCompteNTimes(3)

        def emails = this.getMails()

        assert emails == [
            "helpdesk@site.example",
            "cp1@vl1g1",
            "cp2@vl1g1",
            "cp1@vl1g2",
            "cc1@vl1g1",
            "cc2@vl1g1",
            "cc1@vl1g2",
        ]

        assert "cp1@vl1g1" in emails
        assert "cp2@vl1g1" in emails
        assert "cp1@vl1g2" in emails

        assert "cc1@vl1g1" in emails
        assert "cc2@vl1g1" in emails
        assert "cc1@vl1g2" in emails        
    }

    @Test
    public void testLSSTFabio() {
        binding.setVariable("labo", "l1")
        binding.setVariable("userLabo", [
            _id: "l1",
            isVirtual: "0",
        ])
        binding.setVariable("groups", [ "lsst" ])

        // Both role queries are still expected, password before compte, even though none of their
        // members are looked up.
        openidmMock.demand.query { path, params ->
            assert "system/freeipa/role" == path
            assert [
                _queryFilter:'name sw "czar_password"'
            ] == params
            return [ result: czarsPwd ]
        }

        openidmMock.demand.query { path, params ->
            assert "system/freeipa/role" == path
            assert [
                _queryFilter:'name sw "czar_compte"'
            ] == params
            return [ result: czarsCompte ]
        }

        def emails = this.getMails()

        assert emails == [
            "helpdesk@site.example",
            "user1@site.example",
        ]
    }

}
