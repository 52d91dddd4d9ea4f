package me.brirenor.app.ui.theme

// Lower-case names under which the screens import the palette.
val screenCanvas = ScreenCanvas
val cream = Cream
val coffee = Coffee
val lightBrown = LightBrown
val softGreen = SoftGreen
val softBlue = SoftBlue
val softRed = SoftRed
val warmYellow = WarmYellow
