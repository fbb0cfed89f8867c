// Stand-in for React Native's host (react-android's bridge is native code for Android devices and
// cannot load on this JVM): only the members this app calls, with plain behaviour. See README.
package com.facebook.react

interface ReactApplication {
    val reactHost: ReactHost
}
