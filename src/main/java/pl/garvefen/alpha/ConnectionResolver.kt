/*
 * Picks a reachable backend endpoint from a verified connection manifest, falling back to the
 * bootstrap endpoint while no valid manifest is held. load and accept install manifests and raise
 * a version floor and digest that are passed to every later verification. resolve probes
 * candidates and refreshes the manifest once if they all fail. Each change is reported to changed
 * as a ConnectionState snapshot.
 */
package pl.garvefen.alpha

import java.io.IOException

internal class ConnectionResolver(private val bootstrap: BackendEndpoint,private val key:String,private val service:String,minimum:Long,private val fetch:()->String,private val probe:(BackendEndpoint)->Boolean,private val persist:(String)->Unit,private val clock:()->Long=System::currentTimeMillis.let{{ it()/1000 }},private val changed:(ConnectionState)->Unit={}) {
    private var current:ConnectionManifest?=null
    private var digest:String?=null
    private var selected:BackendEndpoint?=null
    private var healthyUntil=0L
    private var floor=minimum
    // Far in the past so the first refresh is never throttled
    private var fetchedAt=Long.MIN_VALUE/2
    private var lastOnline:Boolean?=null
    private val failedUntil=mutableMapOf<BackendEndpoint,Long>()
    // The saved manifest is verified before the bundled one, so the bundled copy is checked
    // against the floor and digest the saved one set. Verification errors are skipped.
    @Synchronized fun load(saved:String?,bundled:String){for(raw in listOfNotNull(saved,bundled)) runCatching{ConnectionManifest.verify(raw,key,service,clock(),floor,digest,true).also{floor=it.version;digest=it.digest;current=it}};publish()}
    // persist runs only after verify returns, so a rejected manifest is neither stored nor
    // applied. A newer version, or a first manifest, resets selection, health and back-off.
    @Synchronized fun accept(raw:String){val next=ConnectionManifest.verify(raw,key,service,clock(),floor,digest);persist(raw);if(next.version>floor||current==null){selected=null;healthyUntil=0;lastOnline=null;failedUntil.clear()};floor=next.version;digest=next.digest;current=next;publish()}
    // fetchedAt is set before fetching, so a failed fetch still throttles for 60 clock units.
    @Synchronized fun refresh(force:Boolean=false){if(!force&&clock()-fetchedAt<60)return;fetchedAt=clock();runCatching{accept(fetch())}}
    @Synchronized fun invalidate(endpoint:BackendEndpoint){if(endpoint==selected){failedUntil[endpoint]=clock()+30;selected=null;healthyUntil=0;publish(false)}}
    // A selection is reused until healthyUntil unless the manifest has turned invalid. tried spans
    // both passes, so after refresh only endpoints not yet probed are tried. For example, an
    // endpoint that fails at time 100 is skipped until 130.
    @Synchronized fun resolve():BackendEndpoint{val now=clock();selected?.let{old->if(now<healthyUntil&&current?.validAt(now)!=false)return old};val tried=mutableSetOf<BackendEndpoint>()
        // Probes each untried endpoint that is not in its failure back-off
        fun tryRoutes():BackendEndpoint?{for(candidate in (if(current?.validAt(clock())==true)current!!.endpoints else listOf(bootstrap))) if(tried.add(candidate)&&(failedUntil[candidate]?:0L)<=clock()){if(runCatching{probe(candidate)}.getOrDefault(false)){selected=candidate;healthyUntil=clock()+60;failedUntil.remove(candidate);publish(true);return candidate};failedUntil[candidate]=clock()+30};return null}
        tryRoutes()?.let{return it}
        refresh();tryRoutes()?.let{return it}
        selected=null;publish(false);throw IOException("CIEŃ jest chwilowo niedostępny. Sprawdziliśmy zapisane adresy i kanał awaryjny. Spróbuj ponownie; nie usuwaj danych.")}
    // alternate is true only when the selected URL differs from the bootstrap URL.
    @Synchronized fun state():ConnectionState{val valid=current?.takeIf{it.validAt(clock())};return ConnectionState(lastOnline,selected!=null&&selected!!.url!=bootstrap.url,valid?.message.orEmpty(),selected?.url?.let{"$it/install"}?:valid?.installUrl?:"${bootstrap.url}/install",valid?.version?:floor)}
    private fun publish(online:Boolean?=null){if(online!=null)lastOnline=online;changed(state())}
}
