package cc.sylatro.app.applets

/// Reports a compile problem by throwing AppletPackage.Bad.
private val compileBad: (String) -> Nothing = { throw AppletPackage.Bad(it) }
