package yt

typealias a_2 = io.reactivex.rxjava3.disposables.CompositeDisposable
