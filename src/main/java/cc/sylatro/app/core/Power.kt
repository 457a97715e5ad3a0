/*
 * Names the power cost an endpoint may declare. EndpointSpec carries it; nothing reads it yet.
 */
package cc.sylatro.app.core

/** An endpoint's power cost. */
class Power
