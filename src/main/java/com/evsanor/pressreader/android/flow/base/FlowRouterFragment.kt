/*
 * Hosts a stack of reading-flow fragments and routes the actions raised inside them, either by
 * pushing more fragments (comments, search, collections), by opening articles or newspapers, or by
 * reporting back to the FlowRouterListener given through setListener. onAttach wires everything:
 * it builds the view model's ArticleActionsController and FlowListener, whose callbacks read the
 * current top fragment through topMode and topFlowFragment to pick a route. Fragment lifecycle
 * callbacks report onRootReached when the stack shrinks to its root. applyMode then picks the
 * service for the active mode, and openArticle makes sure the chosen article sits in the flow's
 * data provider before handing it to the page controller.
 */
package com.evsanor.pressreader.android.flow.base

import analytics.FeatureTracker
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import app.AppContext
import articlecomments.CommentsFragment
import articledetails.ArticleDetailsFragment
import articlemodel.Comment
import articlemodel.PageSet
import articles.Article
import collectionsapi.CollectionRequest
import com.evsanor.bakersfield.android.R
import com.evsanor.pressreader.android.core.RouterFragment
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.reading.nativeflow.ArticleActionsController
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentView
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import content.ServiceSource
import dataprovider.DataProviders
import dataprovider.FlowDataProvider
import dataprovider.SectionDataProvider
import di.AppComponent
import feeds.CollectionFlowFragment
import feeds.ListFlowFragment
import feeds.SearchFlowFragment
import flowcallbacks.FlowListener
import flowparams.FlowParams
import io.reactivex.rxjava3.disposables.CompositeDisposable
import fragments.BaseFragment
import languages.TranslationLanguages
import menu.ArticleMenu
import navigation.PageController
import network.NetworkUtils
import opener.NewspaperOpener
import opener.OpenRequest
import readingflow.FlowMode
import readingflow.FlowRouterListener
import readingflow.TranslatableFragment
import router.ArticleMenuListener
import router.FlowRouterViewModel
import router.RouterLayoutChangeListener
import routing.MainRouter
import search.SearchParams
import topnews.TopNewsEvent
import topnews.TopNewsFragment
import translation.TranslationRequester
import java.util.Locale

open class FlowRouterFragment : RouterFragment() {
    /**
     * Set in onAttach; the viewModel delegate reads it on first access, so touching viewModel
     * before onAttach fails with UninitializedPropertyAccessException.
     */
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Set only by the SmartFlow branch of applyMode; while non-null, applyMode resolves service by
     * this source's serviceName instead of using the current service.
     */
    var serviceSource: ServiceSource? = null
    var service: Service? = null

    /**
     * Owned by this fragment and created lazily by viewModelFactory; it holds the listener,
     * articleActions, flowListener, lastArticle, origin and configuration shared by all callbacks
     * below.
     */
    val viewModel: FlowRouterViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = { viewModelFactory }
    )
    /**
     * Disposed in onDestroy; anything added to it after that is disposed at once by RxJava.
     */
    val disposables = CompositeDisposable()

    /**
     * Consulted by onBack only when the back stack holds one entry or none; false makes back at
     * the root a no-op.
     */
    var canHandleBack: Boolean = true

    final override fun onAttach(context: Context) {
        super.onAttach(context)

        viewModelFactory = AppComponent.Holder.get().viewModelFactoryProvider.get()

        // Both callbacks can fire for the same change, so the listener may get onRootReached more
        // than once: after a view is destroyed with no active fragments left, and after a view is
        // created while exactly one entry is on the back stack.
        registerLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                if (getActiveFragments().isEmpty()) {
                    viewModel.listener?.onRootReached()
                }
            }

            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (getBackStackCount() == 1) {
                    viewModel.listener?.onRootReached()
                }
            }
        })

        // A new controller is made on every attach, replacing any one already kept in the view
        // model.
        viewModel.articleActions = ArticleActionsController(context)

        viewModel.articleActions?.callback = object : ArticleActionsController.Callback {
            override fun getFlowMode(): FlowMode? = topFlowFragment?.getFlowMode()

            override fun getDataProvider(): Any? = topFlowFragment?.currentAdapter()?.dataProvider

            // The listener is told first (no fallback, history reset). In SmartFlow
            // dismissWithArticle(null, …) then sends viewModel.lastArticle without reset and
            // closes all fragments, so the listener receives two calls in that mode.
            override fun onArticleSelected(article: Article?) {
                viewModel.listener?.onArticleSelected(article, false, true)
                if (getFlowMode() == FlowMode.SmartFlow) {
                    dismissWithArticle(null, false, false)
                }
            }

            // Refreshes every active flow list and article-details view; details views are rebound
            // with their own current bound values, so they redraw with the article's updated
            // state.
            override fun onArticleUpdated(articleId: String) {
                for (fragment in getActiveFragments()) {
                    when (fragment) {
                        is FlowFragment -> fragment.recyclerView?.adapter?.notifyDataSetChanged()

                        is ArticleDetailsFragment -> fragment.articleDetailsView?.let { detailsView ->
                            detailsView.bind(
                                detailsView.boundArticle,
                                detailsView.boundService,
                                detailsView.boundSource,
                                detailsView.boundMode,
                                detailsView.boundListener,
                                detailsView.boundOptions
                            )
                        }
                    }
                }
            }

            // The configuration flag wins. Otherwise any non-null mode other than SmartFlow opens
            // the article's issue and scrolls to it. SmartFlow or a null mode dismisses the router
            // with the article and a history reset.
            override fun onArticleClick(article: Article) {
                if (viewModel.configuration.flow.openHomeOnArticleClick) {
                    pageController.openHome(this@FlowRouterFragment.context)
                } else if (topMode != FlowMode.SmartFlow && topMode != null) {
                    // The issue is identified from the article's own cid and issue date, so the
                    // opener lands on the issue that contains the clicked article.
                    val info = NewspaperInfo.fromCid(article.issue?.getCid())
                    info.issueDate = article.getIssueDate()
                    val router = PageController.getRouter(this@FlowRouterFragment.context) as MainRouter
                    val request = OpenRequest.Builder(info).apply {
                        autoOpen = true
                        showProgress = true
                        scrollToArticle = true
                        fromFlow = true
                    }
                    NewspaperOpener.open(router, request, null)
                } else {
                    dismissWithArticle(article, false, true)
                }
            }

            override fun onSearch(searchParams: SearchParams) {
                pushFragment(SearchFlowFragment(service, searchParams))
            }

            override fun onArticleMenu(article: Article, anchor: View) {
                showArticleMenu(article)
            }
        }

        viewModel.flowListener = object : FlowListener {
            override fun onArticleOpen(article: Article) {
                openArticle(null, article, null, topMode)
            }

            override fun onHomeClick() {
                pageController.openHome(context)
            }

            override fun onCommentsClick(article: Article) {
                val commentsFragment = CommentsFragment()
                commentsFragment.article = article
                pushFragment(commentsFragment)
            }

            override fun onArticleDialog(article: Article) {
                pageController.showArticleDialog(dialogRouter, article)
            }

            override fun onArticleLink(article: Article, name: String?) {
                viewModel.articleActions?.openArticleLink(article, name, false)
            }

            override fun onArticleAction(article: Article) {
                viewModel.articleActions?.onArticleAction(article)
            }

            override fun onArticleMenu(article: Article, anchor: View?) {
                viewModel.articleActions?.showArticleMenu(article, 0, 0, anchor, true)
            }

            override fun onPageSetMenu(pageSet: PageSet, anchor: View) {
                viewModel.articleActions?.showPageSetMenu(pageSet, anchor)
            }

            // With more than one back-stack entry back is always handled; at the root it is
            // handled only while canHandleBack is true.
            override fun onBack() {
                if (getBackStackCount() > 1) {
                    handleBack()
                } else if (canHandleBack) {
                    handleBack()
                }
            }

            override fun onClose(forceOpenHomeScreen: Boolean) {
                // Not handled by the router.
            }

            // Types 0 and 4 open a section with the tags "topnews" and "readerschoice", type 6
            // opens a feed section, and type 7 builds a collection flow here; any other type is
            // ignored.
            override fun onSectionClick(homeFeedSection: HomeFeedSection) {
                when (homeFeedSection.type) {
                    0 -> pageController.openSection(this@FlowRouterFragment, homeFeedSection, "topnews")
                    4 -> pageController.openSection(this@FlowRouterFragment, homeFeedSection, "readerschoice")
                    6 -> pageController.openFeedSection(this@FlowRouterFragment, homeFeedSection)
                    7 -> {
                        // The collection id is the part after the first "_" of the section id.
                        val idParts = homeFeedSection.id.split("_")
                        val dataProvider = SectionDataProvider(service, CollectionRequest(idParts[1].toLong(), homeFeedSection.name))
                        val fragment = CollectionFlowFragment.newInstance(true, null, null, null)
                        // The fragment is pushed first and configured afterwards: its adapter is
                        // built from the provider, the title goes to the toolbar or to showTitle,
                        // and the adapter is attached only if the recycler view exists.
                        pushFragment(fragment)
                        fragment.flowAdapter = fragment.createAdapter(dataProvider)
                        if (fragment.hasToolbar) {
                            fragment.mToolbarTitle.text = dataProvider.getTitle()
                            fragment.updateToolbar()
                        } else {
                            fragment.showTitle(dataProvider.getTitle())
                        }
                        fragment.recyclerView?.adapter = fragment.currentAdapter()
                    }
                }
            }

            override fun onCommentFailed(article: Article, comment: Comment?) {
                // Connectivity is read before the toast; the toast is always shown, but a retry is
                // requested only when online and a comment object exists.
                val isConnected = NetworkUtils.isConnected()
                Toast.makeText(
                    this@FlowRouterFragment.context,
                    AppContext.get().context.getString(R.string.error_problem_internet_connection),
                    Toast.LENGTH_LONG
                ).show()
                if (isConnected && comment != null) {
                    viewModel.listener?.onCommentRetry(article, comment)
                }
            }

            override fun onNewspaperClick(newspaperInfo: NewspaperInfo) {
                val router = PageController.getRouter(context) as MainRouter
                val request = OpenRequest.Builder(newspaperInfo).apply {
                    autoOpen = true
                    showProgress = true
                }
                NewspaperOpener.open(router, request, null)
            }

            override fun onRefresh() {
                // Not handled by the router.
            }
        }
    }

    /**
     * Releases the newspaper opener and ends every subscription held in disposables.
     */
    final override fun onDestroy() {
        super.onDestroy()
        NewspaperOpener.release()
        disposables.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.addOnLayoutChangeListener(RouterLayoutChangeListener(this))
    }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the actions controller first. A request code of 30001 that carries
        // a data URI also attaches that image to an AddCommentView in the top fragment, if one is
        // present.
        viewModel.articleActions?.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 30001 && data?.data != null) {
            val fragment = getTopBaseFragment()
            val addCommentView = fragment?.view?.findViewById<View>(R.id.add_comment_view) as? AddCommentView
            addCommentView?.attachImage(data.data)
        }
    }

    fun pushFragment(fragment: BaseFragment) {
        // The empty onBackAlreadyHandled lambda means the router takes no extra step when the
        // added fragment has already consumed back.
        addFragment(fragment, onBackAlreadyHandled = { })
    }

    /**
     * Mode of the topmost fragment. It is null for any fragment type other than the three listed,
     * and several routing decisions treat null like SmartFlow.
     */
    val topMode: FlowMode?
        get() = when (val topFragment = getTopBaseFragment()) {
            is FlowFragment -> topFragment.getFlowMode()
            is ArticleDetailsFragment -> topFragment.getFlowMode()
            is ListFlowFragment -> topFragment.flowMode
            else -> null
        }

    /**
     * The most recently added FlowFragment among active fragments; it need not be the top one, for
     * example while article details sit above it.
     */
    val topFlowFragment: FlowFragment?
        get() = getActiveFragments().lastOrNull { it is FlowFragment } as? FlowFragment

    fun dismissWithArticle(article: Article?, fallbackToLastCheckedArticle: Boolean, resetHistory: Boolean) {
        // Hides the soft keyboard only if some view has focus, then reports and closes every
        // fragment.
        requireActivity().currentFocus?.also { view ->
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // A null article falls back to viewModel.lastArticle, which may also be null.
        viewModel.listener?.onArticleSelected(
            article ?: viewModel.lastArticle,
            fallbackToLastCheckedArticle,
            resetHistory
        )
        closeAll()
    }

    /**
     * Mode-specific setup runs first, then service is always recomputed at the end, overriding any
     * value the Bookmarks branch assigned.
     */
    fun applyMode(mode: FlowMode, params: FlowParams) {
        when (mode) {
            FlowMode.SmartFlow -> {
                serviceSource = params.source
                viewModel.articleActions?.serviceSource = serviceSource
            }
            FlowMode.TopNews -> {
                val topFragment = getTopBaseFragment()
                // Any other top fragment ends in a NullPointerException.
                if (topFragment !is TopNewsFragment) {
                    throw NullPointerException()
                }
                // This is reached only when the top fragment is a TopNewsFragment; the throw above
                // also skips the service update at the end.
                topFragment.getTopNewsViewModel().onEvent(TopNewsEvent.Refresh)
            }
            // Opens the "All" bookmarks collection for the current user's id. If a collection flow
            // is already on top it is replaced rather than stacked.
            FlowMode.Bookmarks -> {
                val currentService = AppContext.get().serviceManager().getCurrentService()
                val name = currentService?.userInfo?.userId
                val collection = Collection().apply {
                    id = "all"
                    title = "All"
                    type = 1
                }

                val topFragment = getTopBaseFragment()

                if (service == null) {
                    service = AppContext.get().serviceManager().getCurrentService()
                    viewModel.articleActions?.service = service
                }

                val collectionFragment = CollectionFlowFragment.newInstance(false, name, emptyList(), collection)
                if (topFragment is CollectionFlowFragment) {
                    replaceTopFragment(collectionFragment)
                } else {
                    addFragment(collectionFragment)
                }
                AppContext.get().analyticsTracker.trackCollectionOpened(requireActivity(), collection)
            }
            else -> {}
        }

        // With a SmartFlow source named "X", service becomes the service registered for "X"; with
        // no source it is the current service.
        service = if (serviceSource != null) {
            AppContext.get().serviceManager().getService(serviceSource?.serviceName)
        } else {
            AppContext.get().serviceManager().getCurrentService()
        }
        viewModel.articleActions?.service = service
    }

    /**
     * The runnable, if given, runs from the requester's completion callback, not synchronously.
     */
    fun downloadArticle(fromLanguage: TranslationLanguages.Language?, toLanguage: TranslationLanguages.Language?, runnable: Runnable?) {
        val requester = TranslationRequester()
        requester.request(
            requireContext(),
            TranslationRequester.Request(fromLanguage, toLanguage),
            FeatureTracker.Feature.DOWNLOADED_ARTICLE
        ) {
            runnable?.run()
        }
    }

    fun openArticle(routerFragment: RouterFragment?, article: Article, language: TranslationLanguages.Language?, from: FlowMode?) {
        // The article list comes from the top flow's adapter, then the view model's adapter, then
        // a freshly created provider.
        val list: FlowDataProvider = topFlowFragment?.currentAdapter()?.dataProvider
            ?: viewModel.flowAdapter?.dataProvider
            ?: DataProviders.create()

        // Insert the article after the last one from the same or the previous page.
        if (!list.getArticles().contains(article)) {
            // The scan runs from the end. For pages [1,1,2,3,5] and an article on page 3, it skips
            // 5, matches the 3 at index 3 and inserts at 4. With no match indexToInsert stays -1,
            // so the article goes to index 0.
            val pageIndex = article.page.number
            var indexToInsert = -1

            val iterator = list.getArticles().listIterator(list.getArticles().size)
            while (iterator.hasPrevious()) {
                val itemPageIndex = iterator.previous().page.number
                if (itemPageIndex == pageIndex || itemPageIndex == pageIndex - 1) {
                    indexToInsert = iterator.nextIndex()
                    break
                }
            }

            list.getArticles().add(indexToInsert + 1, article)
        }

        // A null routerFragment falls back to the activity's root router. The fourth argument is
        // true only when the article came from TextView mode.
        AppContext.get().pageController().openArticle(
            routerFragment ?: activityAsMain?.getRootRouter(),
            language,
            from,
            from == FlowMode.TextView,
            false,
            article,
            viewModel.origin,
            list
        )
    }

    fun addComment(
        article: Article,
        comment: Comment
    ) {
        // Does nothing if no actions controller exists yet, i.e. before onAttach.
        viewModel.articleActions?.let { it.commentsFor(article, null).addComment(article, comment) }
    }

    fun setListener(listener: FlowRouterListener) {
        viewModel.listener = listener
    }

    /**
     * Adds a "show original" language entry only when the top fragment is translatable and an
     * article is given.
     */
    fun showArticleMenu(article: Article?) {
        val topBaseFragment = getTopBaseFragment()
        var lang: TranslationLanguages.Language? = null
        if (topBaseFragment is TranslatableFragment && article != null) {
            val articleLanguageIso = article.language
            val currentLanguageIso = topBaseFragment.getTranslatedLanguageIso()
            // && binds tighter than ||. For example, an article in "fr" shown translated to "en"
            // qualifies, and so does any article while the top mode is TextView, even with no
            // translation. The title is the language's display name plus " (<show original>)".
            if (currentLanguageIso != null && currentLanguageIso != articleLanguageIso || topMode == FlowMode.TextView) {
                val translatedLang = Locale(articleLanguageIso).displayName
                val title = translatedLang + String.format(" (%s)", getString(R.string.show_original))
                lang = TranslationLanguages.Language(articleLanguageIso, title)
            }
        }

        ArticleMenu(context, lang).apply {
            theme = R.style.Theme_Pressreader_Info_Dialog_Alert
            this.article = article
            mode = topMode
            source = serviceSource
            listener = ArticleMenuListener(this@FlowRouterFragment, article, lang)
        }.show()
    }
}
