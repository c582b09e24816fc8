package com.privonia.app.ui.theme

// Lower-case names of the palette in Color.kt, as the screens call them.
val xtBackground = XtBackground
val xtSurface2 = XtSurface2
val xtAccent = XtAccent
val xtText = XtText
val xtTextSecondary = XtTextSecondary
val xtSurface = XtSurface
val xtSurface3 = XtSurface3
val xtBrandAmber = XtAccentSoft
val xtBrandOrange = XtAccent
val XtOnSurface = XtText
val XtOnSurfaceMuted = XtTextMuted
