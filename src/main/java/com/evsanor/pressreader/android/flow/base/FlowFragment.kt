/*
 * Shows articles in the view made by listView and keeps that view in recyclerView. flowAdapter is
 * read only once, when the view is created. createAdapter builds an adapter for a provider in the
 * mode the subclass reports.
 */
package com.evsanor.pressreader.android.flow.base

import adapters.ArticlesFlowAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dataprovider.FlowDataProvider
import fragments.BaseFragment
import readingflow.FlowMode

/** A screen that shows a list of articles. */
abstract class FlowFragment : BaseFragment() {
    var recyclerView: RecyclerView? = null
    var flowAdapter: ArticlesFlowAdapter? = null

    abstract fun getFlowMode(): FlowMode?

    fun currentAdapter() = flowAdapter

    /**
     * getFlowMode must not return null here.
     */
    fun createAdapter(provider: FlowDataProvider) = articlesAdapter(provider, getFlowMode()!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        listView(flowAdapter).also { recyclerView = it }
}
