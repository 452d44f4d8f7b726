/*
 * Encrypts and decrypts media packets with per-epoch keys derived from a root secret. Each packet
 * is bound to the transcript and its cleartext header. Opening rejects replayed or stale sequence
 * numbers.
 */
package pl.garvefen.alpha

import java.security.MessageDigest
import pl.garvefen.sodium.Sodium

class MediaAead(root:ByteArray,private val transcript:ByteArray,domain:String,direction:String):AutoCloseable{private val base:ByteArray;private val seen=LinkedHashMap<Int,ByteArray>();private var highest=-1;private var closed=false
 init{val info="CIEN-R1/$domain/v2/$direction".toByteArray(Charsets.UTF_8);base=Sodium.hkdf(root,transcript,info)}
 // A fresh key is derived for every epoch of 4096 sequence numbers
 private fun key(seq:Int):ByteArray=Sodium.hkdf(base,transcript,"CIEN-R1/media-epoch/${seq/4096}".toByteArray(Charsets.UTF_8))
 /**
  * The packet is the header, then a random 24-byte nonce, then the ciphertext. The header and
  * nonce are authenticated but not encrypted.
  */
 fun seal(seq:Int,header:ByteArray,plain:ByteArray):ByteArray{check(!closed);val nonce=Sodium.random(24);val key=key(seq);try{return header+nonce+Sodium.encrypt(key,nonce,plain,transcript+header+nonce)}finally{key.fill(0)}}
 fun open(seq:Int,headerSize:Int,packet:ByteArray):ByteArray{check(!closed);val key=key(seq);val nonceEnd=headerSize+24;val ad=packet.copyOfRange(0,nonceEnd)
  // Decryption precedes the replay check, so only authenticated packets change replay state. With
  // highest 1000, seq 744 or lower is rejected. A repeated seq with a different digest closes the
  // instance.
  val plain=try{try{Sodium.decrypt(key,packet.copyOfRange(headerSize,nonceEnd),packet.copyOfRange(nonceEnd,packet.size),transcript+ad)}catch(error:Exception){throw IllegalArgumentException("Nieprawidłowa zaszyfrowana ramka")}}finally{key.fill(0)}
  // Replay protection: remembers packet digests within a window of 256 sequence numbers
  try{val digest=MessageDigest.getInstance("SHA-256").digest(packet);val old=seen[seq];require(old==null){if(!MessageDigest.isEqual(old,digest))close();"Powtórzona ramka"};require(seq>highest-256){"Zbyt stara ramka"};highest=maxOf(highest,seq);seen[seq]=digest;seen.keys.removeAll{it<=highest-256};return plain}catch(error:Exception){plain.fill(0);throw error}}
 /**
  * After close, seal and open fail their closed check.
  */
 override fun close(){closed=true;base.fill(0);seen.clear()}
}
