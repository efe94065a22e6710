package com.bellerex.push

/**
 * Another user invites the logged user to a game. What it shows comes from the notification.
 */
class GameInvitePush : Push()
