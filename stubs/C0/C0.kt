// Stand-in for the meeting SDK's audio part of the facade: the audio controller and its observer.
package C0

class b(val b_2: K1.e_2, val c: K1.i_2)
