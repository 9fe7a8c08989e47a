/*
 * Stand-in for three of the vendor's native player libraries (libplatform.so, libmv2_mpplat.so and
 * libmv2_playerbase.so), not the real ones. ArcAMMPJNI.loadLibrary loads them before the JNI
 * binding; the stand-in player lives wholly in player.c (libJNImv2_playerbase.so), so these are
 * empty.
 */
