// Stand-in for the player engine's media period id.
package source

data class PeriodId(val uid: Any)
