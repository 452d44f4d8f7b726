/*
 * An immutable status snapshot built by ConnectionResolver.state. online is null while unknown.
 */
package pl.garvefen.alpha

data class ConnectionState(val online:Boolean?,val alternate:Boolean,val message:String,val installUrl:String,val version:Long)
