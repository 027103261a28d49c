package com.brateto.filmpourtous.ui

// The visual variants of a button.
enum class BtnKind { Primary, Dark, Soft, Off }
