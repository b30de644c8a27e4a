/*
 * Base fragment that, once attached, keeps its host activity (also stored as the Context) and the
 * host's support FragmentManager. Subclasses use open to swap fragments and back to return.
 */
package wsdl.mimi.activity.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Fragment基类：context、activity为宿主Activity，manager为它的FragmentManager
 */
public class BaseFragment extends Fragment {

	protected Context context;
	protected FragmentActivity activity;
	protected FragmentManager manager;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Uses getActivity rather than the passed context, so the host must be a FragmentActivity.
		this.activity = getActivity();
		this.context = activity;
		this.manager = activity.getSupportFragmentManager();
	}

	/**
	 * 在containerId中打开fragment，并加入返回栈
	 */
	public void open(Fragment fragment, int containerId) {
		// replace followed by addToBackStack lets back() or the system back key restore the
		// previous fragment. Calling this before onAttach fails, because manager is still null.
		manager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
	}

	/**
	 * 返回上一个fragment
	 */
	public void back() {
		manager.popBackStack();
	}
}
