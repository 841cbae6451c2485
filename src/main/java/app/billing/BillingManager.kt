/*
 * Keeps one Google Play Billing connection and turns its query results into two observable states:
 * whether the user holds any purchased item, and the product details for the monthly and yearly
 * product IDs read from RemoteConfigHolder. initialize must run first, because it builds the
 * client and preferences that every other method reads through lateinit fields. It then calls
 * connect, which chains the connection, one product query and purchase queries for both
 * subscription and one-time types through RxJava. That chain runs on an IO thread and delivers its
 * results on the main thread. Purchase results from every path go through processPurchases, which
 * acknowledges new purchases and syncs the premium flag to preferences and premiumFlow. The
 * connecting and refetchPending flags coordinate reconnects and reloads when remote config later
 * supplies different product IDs.
 */
package app.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.jalrito.utilscommon.sharedpreferences.AppPreferences
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.time.Period
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import log.Logger

/**
 * State lives in an object, so one client, one pair of flows and one set of flags serve the whole
 * process.
 */
object BillingManager {
    private var appContext: Context? = null
    /**
     * Both lateinit fields are assigned only in initialize, so calling connect, launchPurchaseFlow
     * or isConnectedOrConnecting earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var preferences: AppPreferences

    /**
     * True from the start of connect's chain until its success or error handler runs, or until the
     * service reports a disconnect. It stops overlapping startConnection calls.
     */
    private var connecting = false
    /**
     * Set when remote config delivers changed product IDs, and cleared once a product query
     * returns details for a current ID.
     */
    private var refetchPending = false
    /**
     * Seeded from preferences in initialize, so observers see the stored value before the first
     * purchase query finishes.
     */
    private val premiumState = MutableStateFlow(false)
    val premiumFlow = premiumState.asStateFlow()
    /**
     * Replaced wholesale by each successful product query; an empty list is published when both
     * IDs are blank.
     */
    private val productDetailsState =
        MutableStateFlow<List<ProductDetails>>(emptyList())
    val productDetailsFlow = productDetailsState.asStateFlow()

    /**
     * Empty until initialize copies them from remote config; a blank ID is left out of product
     * queries.
     */
    private var monthlySku = ""
    private var yearlySku = ""

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and Main runs the
     * remote-config collector on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Cleared at the start of each real connection attempt, which disposes queries still in
     * flight. Their callbacks then see a disposed emitter and drop the late results.
     */
    private val disposables = CompositeDisposable()

    /**
     * Receives the outcome of flows started by launchPurchaseFlow. An OK result with a null list
     * falls through to the else branch and is only logged.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        Logger.i("PurchasesUpdatedListener invoked. Result code: ${billingResult.responseCode}, message: ${billingResult.debugMessage}, purchases count: ${purchases?.size}")
        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> processPurchases(purchases)
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> Logger.w("User canceled the purchase flow.")
            else -> {
                Logger.w("Purchase failed or other error. Error code: ${billingResult.responseCode} - ${billingResult.debugMessage}")
                // Play reports the item as already held, so the local premium flag may be stale;
                // requerying lets processPurchases bring it in line with what Play holds.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Logger.i("Item already owned. Querying existing purchases to sync state.")
                    queryExistingPurchases()
                }
            }
        }
    }

    /**
     * Premium means at least one purchase in the list is PURCHASED, whatever its product. Pending
     * purchases do not count, and an empty list yields false, so a successful query with no
     * purchases turns premium off. Example: [PENDING, PURCHASED and unacknowledged] acknowledges
     * the second entry and sets premium to true.
     */
    private fun processPurchases(purchases: List<Purchase>) {
        val isCurrentlySubscribed: Boolean =
            purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        purchases.forEach { purchase ->
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Already acknowledged purchases are skipped so repeated queries do not
                    // acknowledge them again.
                    if (!purchase.isAcknowledged) acknowledgePurchase(purchase)
                }
                Purchase.PurchaseState.PENDING ->
                    Logger.i("Purchase is pending: ${purchase.orderId}")
            }
        }
        // Preferences and premiumState are written only when the value changes. Since premiumState
        // starts from preferences, both stay equal.
        if (preferences.isPremium() != isCurrentlySubscribed) {
            preferences.setPremium(isCurrentlySubscribed)
            premiumState.value = isCurrentlySubscribed
            Logger.i("Premium status updated to: $isCurrentlySubscribed")
        } else {
            Logger.i("Premium status remains: $isCurrentlySubscribed")
        }
    }

    /**
     * The acknowledgement result is only logged; the caller has already counted the purchase
     * toward premium whatever the outcome.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        Logger.i("Acknowledging purchase: ${purchase.orderId}")
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { ackBillingResult ->
            if (ackBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Logger.i("Purchase acknowledged successfully: ${purchase.orderId}")
            } else {
                Logger.e(
                    "Failed to acknowledge purchase: ${purchase.orderId}. Response code: ${ackBillingResult.responseCode} - ${ackBillingResult.debugMessage}"
                )
            }
        }
    }

    /**
     * The client and preferences must exist before connect, since connect and every callback use
     * them. The IDs copied here may still be blank if remote config has not been activated yet.
     */
    fun initialize(context: Context) {
        appContext = context
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        preferences = AppPreferences(context)
        premiumState.value = preferences.isPremium()

        monthlySku = RemoteConfigHolder.instance.monthlySku
        yearlySku = RemoteConfigHolder.instance.yearlySku

        connect()

        // Each true activation re-reads both IDs, and only a change causes work. When there is no
        // connection and none is in progress, connect runs, and its chain includes a product
        // query. When the client is already ready, products are fetched directly. While
        // connecting, nothing is started here and refetchPending stays set.
        scope.launch {
            RemoteConfigHolder.instance.activatedState.collect { result ->
                if (!result) return@collect
                Logger.i("Remote config loaded successfully")
                val newMonthlySku = RemoteConfigHolder.instance.monthlySku
                val newYearlySku = RemoteConfigHolder.instance.yearlySku

                if (monthlySku != newMonthlySku || yearlySku != newYearlySku) {
                    monthlySku = newMonthlySku
                    yearlySku = newYearlySku
                    Logger.i("SKUs updated from Remote Config: monthly=$monthlySku, yearly=$yearlySku")
                    refetchPending = true
                    if (!isConnectedOrConnecting()) {
                        connect()
                    } else if (!connecting) {
                        fetchProductDetails()
                    }
                } else {
                    Logger.i("Active but same main sku: $monthlySku, $yearlySku")
                }
            }
        }
    }

    /**
     * True while a connect chain is running even though the client is not yet usable, so it does
     * not mean a purchase flow can start.
     */
    fun isConnectedOrConnecting(): Boolean = billingClient.isReady || connecting

    /**
     * If the client is not ready, this only starts a reconnect and returns without opening the
     * flow, so the caller has to invoke it again later. A subscription uses the first offer token
     * it has; other product types get no offer token.
     */
    fun launchPurchaseFlow(
        productDetails: ProductDetails,
        activity: Activity
    ) {
        if (!billingClient.isReady) {
            Logger.e("Billing client not ready. Cannot launch purchase flow.")
            connect() // Attempt to reconnect
            return
        }

        val productDetailsParamsList = mutableListOf<BillingFlowParams.ProductDetailsParams>()

        val builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
        when (productDetails.productType) {
            BillingClient.ProductType.SUBS -> {
                val offerToken =
                    productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                if (offerToken != null) {
                    builder.setOfferToken(offerToken)
                } else {
                    Logger.w("No offer token found for subscription product: ${productDetails.productId}. Purchase might fail or use default base plan.")
                }
            }
        }
        productDetailsParamsList.add(builder.build())

        if (productDetailsParamsList.isEmpty()) {
            Logger.e("No valid product details params to launch billing flow.")
            return
        }

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // The returned code only says whether the flow opened. The purchase result itself arrives
        // later in purchasesUpdatedListener.
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        Logger.i("Launch Billing Flow response code: ${billingResult.responseCode}, message: ${billingResult.debugMessage}")
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) Logger.e("Failed to launch billing flow: ${billingResult.debugMessage}")
    }

    /**
     * Returns early if a connection is already in progress. If the client is ready, it runs one
     * follow-up step: a product fetch when refetchPending is set, otherwise a purchase requery.
     * Otherwise it runs the full connect-and-query chain.
     */
    fun connect() {
        if (connecting) {
            Logger.i("Billing client is connecting already!")
            return
        }
        if (billingClient.isReady) {
            Logger.i("Billing client is already ready.")
            if (refetchPending) fetchProductDetails() else queryExistingPurchases()
            return
        }

        connecting = true
        disposables.clear()

        // zip emits only when all three queries have succeeded. Each query is retried up to three
        // times, and each resubscription reruns its create block and issues a new Play call. A
        // query that still fails sends the whole chain to the error handler.
        val disposable = connectObservable().flatMap { isReady ->
            Observable.zip(
                getProductDetailsQuery().retry(3),
                queryPurchasesFor(BillingClient.ProductType.SUBS).retry(3),
                queryPurchasesFor(BillingClient.ProductType.INAPP).retry(3)
            ) { productDetailsList, subPurchasesList, iapPurchasesList ->
                val allPurchases = subPurchasesList + iapPurchasesList
                Pair(productDetailsList, allPurchases)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (productDetailsList, purchasesList) ->
                    connecting = false
                    Logger.i("Billing setup and initial query successful.")
                    // Details from the chain's own query replace the flow value, overwriting the
                    // value getProductDetailsQuery already wrote with the same list.
                    productDetailsState.value = productDetailsList
                    refetchPending = false
                    // Subscription and one-time purchases are combined, so a one-time purchase
                    // also makes the user premium.
                    processPurchases(purchasesList)
                    if (refetchPending) {
                        if (productDetailsList.none {
                                it.productId == monthlySku || it.productId == yearlySku
                            }) {
                            Logger.i("SKUs might have changed again, re-fetching product details.")
                            fetchProductDetails()
                        }
                    }
                },
                { error ->
                    Logger.e(error, "Error during billing setup or initial query.")
                    // Resetting the flag lets the next connect call try again instead of returning
                    // early.
                    connecting = false
                }
            )
        disposables.add(disposable)
    }

    /**
     * When the client is not ready this delegates to connect, whose chain also queries purchases.
     * Each query is retried once.
     */
    private fun queryExistingPurchases() {
        if (!billingClient.isReady) {
            Logger.w("Billing client not ready for querying existing purchases.")
            connect() // Attempt to reconnect
            return
        }
        Logger.i("Querying existing purchases...")
        val disposable =
            Observable.zip(
                queryPurchasesFor(BillingClient.ProductType.SUBS).retry(1),
                queryPurchasesFor(BillingClient.ProductType.INAPP).retry(1)
            ) { subPurchases, iapPurchases -> subPurchases + iapPurchases }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { purchasesList ->
                        Logger.i("Queried existing purchases successfully: ${purchasesList.size} items.")
                        processPurchases(purchasesList)
                    },
                    { error -> Logger.e(error, "Error querying existing purchases.") }
                )
        disposables.add(disposable)
    }

    /**
     * While a connection is in progress this returns and leaves the product query to the running
     * connect chain. A client that is neither ready nor connecting is reconnected instead.
     */
    private fun fetchProductDetails() {
        if (connecting && !billingClient.isReady) {
            Logger.i("Waiting for billing client to connect before fetching products.")
            return
        }
        if (!billingClient.isReady) {
            Logger.w("Billing client not ready. Attempting to reconnect for fetching products.")
            connect()
            return
        }

        Logger.i("Fetching product details...")
        val disposable =
            getProductDetailsQuery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .subscribe(
                    { productDetails ->
                        Logger.d("Fetched product details successfully: ${productDetails.size} items")
                        productDetailsState.value = productDetails
                        // refetchPending is cleared only if the result contains a current ID.
                        // Otherwise it stays set, so a later connect call on a ready client
                        // fetches again.
                        if (productDetails.any {
                                it.productId == monthlySku || it.productId == yearlySku
                            }) {
                            refetchPending = false
                        }
                    },
                    { error -> Logger.e(error, "Error fetching product details.") }
                )
        disposables.add(disposable)
    }

    /**
     * Emits true once and completes. A client that is already ready emits at once without calling
     * startConnection, and a non-OK setup result becomes an error.
     */
    private fun connectObservable(): Observable<Boolean> =
        Observable.create { emitter ->
            Logger.i("startConnection to Billing Service")
            if (billingClient.isReady) {
                Logger.i("Billing client already connected.")
                if (!emitter.isDisposed) {
                    emitter.onNext(true); emitter.onComplete()
                }
                return@create
            }
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Logger.i("onBillingSetupFinished, result code: ${billingResult.responseCode}, message: ${billingResult.debugMessage}")
                    if (emitter.isDisposed) return
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            emitter.onNext(true)
                            emitter.onComplete()
                        }
                        else -> emitter.onError(Exception("Billing setup failed with code: ${billingResult.responseCode} - ${billingResult.debugMessage}"))
                    }
                }

                // After a successful setup the emitter has already completed and is disposed, so a
                // later disconnect only resets the flag; reconnecting is left to the next connect
                // call.
                override fun onBillingServiceDisconnected() {
                    Logger.i("onBillingServiceDisconnected")
                    connecting = false // Reset connecting flag
                    if (emitter.isDisposed) return
                    emitter.onError(Exception("Billing service disconnected."))
                }
            })
        }

    /**
     * Queries only the non-blank IDs. An ID equal to "onetime", ignoring case, is queried as INAPP
     * and any other ID as SUBS; for example, monthly "onetime" with a blank yearly ID yields a
     * single INAPP product. When both IDs are blank, an empty list is published and emitted
     * without calling Play.
     */
    private fun getProductDetailsQuery(): Observable<List<ProductDetails>> =
        Observable.create { emitter ->
            Logger.i("queryProductDetails for SKUs: $monthlySku, $yearlySku")
            if (monthlySku.isBlank() && yearlySku.isBlank()) {
                Logger.w("Both monthly and yearly SKUs are blank. Cannot query product details.")
                if (!emitter.isDisposed) {
                    productDetailsState.value = emptyList()
                    emitter.onNext(emptyList())
                    emitter.onComplete()
                }
                return@create
            }

            val productList: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
            if (monthlySku.isNotBlank()) {
                productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(monthlySku)
                        .setProductType(
                            if (monthlySku.equals(
                                    "onetime",
                                    ignoreCase = true
                                )
                            ) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
                        )
                        .build()
                )
            }
            if (yearlySku.isNotBlank()) {
                productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(yearlySku)
                        .setProductType(
                            if (yearlySku.equals("onetime", ignoreCase = true)) BillingClient.ProductType.INAPP
                            else BillingClient.ProductType.SUBS
                        )
                        .build()
                )
            }

            if (productList.isEmpty()) {
                Logger.w("No valid SKUs to query.")
                if (!emitter.isDisposed) {
                    productDetailsState.value = emptyList()
                    emitter.onNext(emptyList())
                    emitter.onComplete()
                }
                return@create
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            // A result that arrives after the subscription is disposed is dropped.
            billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                if (emitter.isDisposed) return@queryProductDetailsAsync
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        Logger.d("queryProductDetailsAsync successful: $productDetailsList items found.")
                        productDetailsState.value = productDetailsList
                        // Only the monthly ID is checked here, whereas fetchProductDetails clears
                        // the flag for either ID.
                        if (productDetailsList.any { it.productId == monthlySku }) {
                            refetchPending = false
                        }
                        emitter.onNext(productDetailsList)
                        emitter.onComplete()
                    }
                    else -> {
                        Logger.e("queryProductDetailsAsync failed with code: ${billingResult.responseCode} - ${billingResult.debugMessage}")
                        emitter.onError(Exception("Querying product details failed: ${billingResult.responseCode} - ${billingResult.debugMessage}"))
                    }
                }
            }
        }

    /**
     * The log line runs once when the Observable is built, but a retry reruns only the create
     * block and the Play call inside it.
     */
    private fun queryPurchasesFor(@BillingClient.ProductType productType: String): Observable<List<Purchase>> {
        Logger.i("queryPurchases for type: $productType")
        return Observable.create { emitter ->
            val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
            // The list holds every purchase of the given type, pending ones included;
            // processPurchases decides which of them count.
            billingClient.queryPurchasesAsync(params) { billingResult, purchasesList ->
                run {
                    if (emitter.isDisposed) return@run
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            Logger.d("queryPurchasesAsync for $productType successful: ${purchasesList.size} items found.")
                            emitter.onNext(
                                purchasesList
                            )
                            emitter.onComplete()
                        }
                        else -> {
                            Logger.e("queryPurchasesAsync for $productType failed with code: ${billingResult.responseCode} - ${billingResult.debugMessage}")
                            emitter.onError(Exception("Querying $productType purchases failed: ${billingResult.responseCode} - ${billingResult.debugMessage}"))
                        }
                    }
                }
            }
        }
    }

    // Approximates a year as 365 days and a month as 30 days.
    fun parsePeriodToDays(periodString: String): Int {
        // A blank string returns 0 before parsing. Text that Period.parse rejects is caught and
        // also gives 0. Example: "P1Y2M3D" gives 365 + 2 × 30 + 3 = 428, and "P1W" gives 7,
        // because Period.parse turns weeks into days.
        return try {
            if (periodString.isBlank()) return 0
            val period = Period.parse(periodString)
            (period.years * 365) + (period.months * 30) + period.days
        } catch (e: Exception) {
            Logger.e(e, "Error parsing period string: $periodString")
            0
        }
    }
}
