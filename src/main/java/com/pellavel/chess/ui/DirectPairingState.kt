/*
 * Enumerates the stages of a direct pairing, from Idle to Ready.
 */
package com.pellavel.chess.ui

enum class DirectPairingState { Idle, Hosting, Connecting, Connected, Entering, WaitingPeer, Ready }
