/*
 * Keeps its screens on the child fragment manager's back stack. addFragment replaces whatever is
 * in the container and pushes an entry, so popping brings the previous screen back. The container
 * id is generated once per instance and is also used to find the top screen.
 */
package com.evsanor.pressreader.android.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.AppContext
import fragments.BaseFragment
import routing.MainRouter

/** Hosts a stack of screens (child fragments) in its own container; only the top one has a view. */
open class RouterFragment : Fragment() {
    private val containerId = View.generateViewId()

    val pageController get() = AppContext.get().pageController()
    /**
     * Returns the fragment's context, and throws when the fragment is not attached.
     */
    val dialogRouter get() = requireContext()
    /**
     * Null when the hosting activity is not a MainRouter.
     */
    val activityAsMain get() = activity as? MainRouter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = containerId }

    fun registerLifecycleCallbacks(callbacks: FragmentManager.FragmentLifecycleCallbacks) =
        childFragmentManager.registerFragmentLifecycleCallbacks(callbacks, false)

    fun getActiveFragments(): List<Fragment> = childFragmentManager.fragments

    fun getBackStackCount() = childFragmentManager.backStackEntryCount

    fun handleBack() = childFragmentManager.popBackStackImmediate()

    fun closeAll() = childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

    fun getTopBaseFragment() = childFragmentManager.findFragmentById(containerId) as? BaseFragment

    @Suppress("UNUSED_PARAMETER")
    fun addFragment(fragment: Fragment, onBackAlreadyHandled: () -> Unit = {}) {
        childFragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit()
        // Executes the commit at once, so the new screen is in place when this returns.
        childFragmentManager.executePendingTransactions()
    }

    fun replaceTopFragment(fragment: Fragment) {
        // With an empty back stack nothing is popped and the new screen is simply pushed.
        handleBack()
        addFragment(fragment)
    }
}
