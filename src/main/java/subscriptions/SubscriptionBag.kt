/*
 * Another name for RxJava's CompositeDisposable. Once disposed, it disposes everything added to
 * it, including anything added afterwards.
 */
package subscriptions

typealias SubscriptionBag = io.reactivex.rxjava3.disposables.CompositeDisposable
