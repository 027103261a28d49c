package com.brateto.filmpourtous.ui

// Bottom-sheet identities.
enum class Sheet { TicketsInfo, NoTickets, NoSpace, FakeDoorThanks, Share, Ellis, Settings, Cancel, Invited, ShareApp }
