/*
 * Holds one friend's avatar, name, streak and check-in state.
 */
package me.brirenor.app.ui.screens

private data class FriendData(val avatar: String, val name: String, val streak: Int, val lastCheckin: String, val checkedToday: Boolean)
