package com.bellerex.push

/**
 * The partner voted on a game resource.
 *
 * @property vote the vote as JSON
 */
class GameVotePush(val vote: String, val gameResourceId: String) : Push()
