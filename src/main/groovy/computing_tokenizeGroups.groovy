// Turns the comma-separated groups variable into the list of group names.
execution.setVariable('groups', groups.split(',')*.trim())
