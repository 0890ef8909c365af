/*
 * Fragments built on this base configure themselves from class annotations: the layout to inflate,
 * an own options menu, full-screen mode (action bar hidden), and whether back-button handling is
 * disabled. launchFragment adds the fragment under its fragmentName tag and back-stack entry, and
 * killFragment pops the back stack. Progress-dialog and keyboard helpers go through onUI, which
 * posts to the activity's UI thread and drops the work while detached. The top-level flag is
 * written during construction and read later in onActivityCreated.
 */
package info.garmerix.cathmessenger.fragments

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

import androidx.appcompat.app.AppCompatActivity

import dmax.dialog.SpotsDialog

import info.garmerix.cathmessenger.MainActivity
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.annotations.FullScreenFragment
import info.garmerix.cathmessenger.annotations.HasOwnMenu
import info.garmerix.cathmessenger.annotations.IgnoreBackButtonBehavior
import info.garmerix.cathmessenger.hideKeyboard

/**
 * Shared by every instance and overwritten by each constructed subclass, so it reflects the most
 * recently constructed fragment, not necessarily the one on screen.
 */
var currentFragmentBackButtonBehaviorDisabled = false

abstract class DialogFragment : Fragment() {
    abstract val fragmentName : String

    fun launchFragment(activity : Activity,idOfTheWrapper : Int = 0){
        // A fragment already added under this tag blocks a second copy; the early return also
        // skips hiding the add-conversation button.
        if(activity.fragmentManager.findFragmentByTag(fragmentName) != null){
            return
        }
        // Zero selects the default, e.g. launchFragment(activity) adds into R.id.fragmentsArea.
        val id = if(idOfTheWrapper == 0) R.id.fragmentsArea else idOfTheWrapper
        val transaction = activity.fragmentManager.beginTransaction()
        transaction.add(id,this, fragmentName)
        transaction.addToBackStack(fragmentName)
        transaction.commit()
        (activity as MainActivity).hideAddConversationButton()
    }

    /**
     * Pops the newest back-stack entry, whichever transaction added it.
     */
    fun killFragment(){
        fragmentManager.popBackStack()
    }

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view.")

    fun requireActivity(): Activity = activity ?: throw IllegalStateException("Fragment $this is not attached to an activity.")

    /**
     * Evaluated once at construction from the runtime class's annotations.
     */
    private val isFullScreen=this::class.annotations.filterIsInstance(FullScreenFragment::class.java).firstOrNull() != null

    init {
        currentFragmentBackButtonBehaviorDisabled = this::class.annotations.filterIsInstance(IgnoreBackButtonBehavior::class.java).firstOrNull() != null
    }

    /**
     * Final, so subclasses choose their layout through the layout annotation instead of
     * overriding.
     */
    final override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = bindToLayout(inflater,container)

        if(this::class.annotations.filterIsInstance(HasOwnMenu::class.java).firstOrNull() != null) {
            setHasOptionsMenu(true)
        }

        if(isFullScreen){
            (activity as AppCompatActivity).supportActionBar?.hide()
        }

        activity.window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)

        // Without the layout annotation, or with a null inflater, layout is null and this throws
        // NullPointerException.
        return layout!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Make sure that the toolbar does not have a hamburger button
        if(!currentFragmentBackButtonBehaviorDisabled) {
            // Failures here, such as an activity that is not MainActivity, are ignored so the up
            // button is still enabled.
            try {
                (activity as MainActivity).sidebarController.drawerToggle.isDrawerIndicatorEnabled = false
            } catch(e : Exception){}
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun bindToLayout(inflater: LayoutInflater?, container: ViewGroup?) : View?{
        return (this::class.annotations.filterIsInstance(BindsToLayout::class.java).firstOrNull())?.let {
            inflater?.inflate(it.layoutId,container,false)
        }
    }

    override fun onDestroyView() {
        // Restores the action bar for every fragment, whether or not it hid it.
        super.onDestroyView()
        (activity as AppCompatActivity).supportActionBar?.show()
    }

    fun showProgressDialog(messageResourceId : Int){
        onUI {
            // Dismissing the old dialog first keeps a single visible progress dialog.
            progressDialog?.dismiss()
            progressDialog = SpotsDialog(activity,getString(messageResourceId))
            progressDialog?.show()
        }
    }

    protected fun updateProgressDialogMessage(newMessageResourceId : Int){
        onUI {
            progressDialog?.setMessage(getString(newMessageResourceId))
        }
    }

    fun updateProgressDialogMessage(content : String) = onUI { progressDialog?.setMessage(content) }

    fun onUI(action : () -> Unit){
        // A detached fragment has no activity, so the action is silently discarded.
        if(activity == null){
            return
        }
        activity.runOnUiThread{
            action.invoke()
        }
    }

    fun dismissProgressDialog(){
        onUI {
            progressDialog?.dismiss()
        }
    }

    private var progressDialog : SpotsDialog? = null

    protected fun hideKeyboard() = onUI { activity.hideKeyboard() }

    final override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        val anno =this::class.annotations.filterIsInstance(HasOwnMenu::class.java).firstOrNull()
        if(anno != null){
            val menuId = anno.menuId
            // Clearing means this fragment's menu replaces existing items instead of appending to
            // them.
            menu?.clear()
            activity.menuInflater.inflate(menuId,menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    protected fun <TFragment> getFragment(fragmentId : Int) : TFragment?{
        // The cast is unchecked under erasure, so a wrong TFragment only fails where the caller
        // uses the result.
        return getChildFragmentManager().findFragmentById(fragmentId) as TFragment?
    }
}
