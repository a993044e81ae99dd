// Loads utils.groovy from a path relative to the working directory, checks that km3net is appended
// when antares is present, and prints a generated password.
File sourceFile = new File('../../main/groovy/utils.groovy')
Class groovyClass = new GroovyClassLoader(getClass().classLoader).parseClass(sourceFile)
GroovyObject util = groovyClass.newInstance()

assert util.addKm3netToAntares(['ccin2p3', 'antares']) == ['ccin2p3', 'antares', 'km3net']
assert util.addKm3netToAntares(['ccin2p3', 'atlas']) == ['ccin2p3', 'atlas']

print util.idm_generatePassword()
print '\n'
