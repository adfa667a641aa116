/*
 * Keeps one shown page, a stack of the pages it covers, a separate account page and a map of tab
 * pages built from config. Every page is made by open, which creates its fragment from the
 * entrance hash, inflates its view into the target container and records the previous page's key.
 * navigate pushes the shown page so that back can restore its kept view, while showPage and finish
 * destroy what they replace. Containers must be set through attach or setContainers before any
 * page is opened, and release destroys every fragment when the screen ends.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.ui.TransmissionData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the pages of one account screen in its content view. A page is a LoginViewModel; its
 * entrance names the BaseFragment class that draws it. navigate keeps the page it covers, so back
 * returns to it; showPage replaces the shown page.
 */
public class PageNavigator {
    private final FragmentActivity activity;
    /**
     * Tab pages by entrance key; update fills this map, finish looks pages up in it, and nothing
     * ever empties it.
     */
    private final HashMap<String, LoginViewModel> pages = new HashMap<>();
    /**
     * Covered pages, oldest first; their fragments stay alive and their views stay detached until
     * back adds them again.
     */
    private final ArrayList<Page> backStack = new ArrayList<>();
    /**
     * One value store handed to every fragment this navigator creates, so that pages can share
     * values.
     */
    private final TaggedValue storage = new TaggedValue("pages", "shared page values", new HashMap<String, String>());
    private ViewGroup container;
    private ViewGroup accountContainer;
    private Page current;
    private Page accountPage;

    private static class Page {
        final LoginViewModel model;
        final BaseFragment fragment;
        final View view;

        Page(LoginViewModel model, BaseFragment fragment, View view) {
            this.model = model;
            this.fragment = fragment;
            this.view = view;
        }
    }

    private PageNavigator(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PageNavigator create(Activity activity) {
        return new PageNavigator((FragmentActivity) activity);
    }

    /** The pages go into the activity's netease_mpay_oversea__content view. */
    public void attach(Activity activity) {
        container = (ViewGroup) activity.findViewById(R.id.netease_mpay_oversea__content);
    }

    /** The user centre: the account page in one view, the tab pages in the other. */
    public void setContainers(View accountView, View pageView) {
        accountContainer = (ViewGroup) accountView;
        container = (ViewGroup) pageView;
    }

    public void setAccountPage(int openType, LoginViewModel model) {
        model.setOpenType(openType);
        // Needs setContainers first, because the account page goes into accountContainer; open
        // sets no previousTag for this page.
        accountPage = open(model, accountContainer);
    }

    /** The user centre's tab pages, one for each entrance of the config. */
    public void update(LoginConfig config, TransmissionData.LoginData loginData) {
        for (EntranceItem entrance : config.entrances) {
            // A later config with the same key replaces the earlier model, and keys missing from
            // that config are kept.
            pages.put(entrance.key, new LoginViewModel(entrance.type, entrance, loginData));
        }
    }

    public HashMap<String, LoginViewModel> getPages() {
        return pages;
    }

    public void navigate(LoginViewModel model) {
        if (current != null) {
            // The covered page is kept whole rather than destroyed, so back can show its existing
            // view and state.
            backStack.add(current);
        }
        current = open(model, container);
    }

    public void showPage(LoginViewModel model) {
        if (model == null) {
            return;
        }
        if (current != null) {
            // The back stack is left as it is, so back after showPage returns to the page covered
            // before, not to the replaced one.
            current.fragment.onDestroy();
        }
        current = open(model, container);
    }

    /**
     * Leaves the shown flow for the page of this key: back to it where the back stack holds it,
     * else a user-centre page, or a login page such as "loading" with the shown page's login data.
     */
    public void finish(String pageKey) {
        for (int i = backStack.size() - 1; i >= 0; i--) {
            if (pageKey.equals(backStack.get(i).model.getConfig().key)) {
                while (backStack.size() > i + 1) {
                    // Pops and destroys every page above the match. Example: with stack A,B,C
                    // under shown page D, finish("B") destroys C, then back destroys D and shows B
                    // over a stack holding only A.
                    backStack.remove(backStack.size() - 1).fragment.onDestroy();
                }
                back();
                return;
            }
        }
        LoginViewModel page = pages.get(pageKey);
        if (page == null) {
            // A key that is neither covered nor a tab page needs a shown page, because the new
            // page takes that page's login data and channel listener.
            page = LoginPageFactory.create(pageKey, current.model.getLoginData(), current.model.channelListener);
        }
        // Nothing covered survives this branch, so a back right after it returns false.
        for (Page covered : backStack) {
            covered.fragment.onDestroy();
        }
        backStack.clear();
        showPage(page);
    }

    /** Hides the shown page while it has this key (a prompt runs over it); unhidePage shows it again. */
    public void hidePage(String key) {
        setPageVisibility(key, View.INVISIBLE);
    }

    public void unhidePage(String key) {
        setPageVisibility(key, View.VISIBLE);
    }

    private void setPageVisibility(String key, int visibility) {
        if (current != null && key.equals(current.model.getConfig().key)) {
            // Visibility is set on the page's kept view, so a hidden page stays hidden if it is
            // covered and later restored by back.
            current.view.setVisibility(visibility);
        }
    }

    /** Back to the page the shown one covers; false when there is none. */
    public boolean back() {
        if (backStack.isEmpty()) {
            return false;
        }
        // The shown page is destroyed, and the restored page's view is added back as it was,
        // without a new createView.
        current.fragment.onDestroy();
        current = backStack.remove(backStack.size() - 1);
        container.removeAllViews();
        container.addView(current.view);
        return true;
    }

    public BaseFragment getCurrentFragment() {
        return current == null ? null : current.fragment;
    }

    public LoginViewModel getCurrentPage() {
        return current == null ? null : current.model;
    }

    /** The subscriber hears the events the pages send on the activity's EventHub. */
    public void register(ItemMatcher subscriber) {
        EventHub.create(activity).registerReceiver(subscriber);
    }

    public void release() {
        // Destroys the covered, shown and account fragments; the tab-page map and the container
        // views are left as they are.
        for (Page page : backStack) {
            page.fragment.onDestroy();
        }
        backStack.clear();
        if (current != null) {
            current.fragment.onDestroy();
            current = null;
        }
        if (accountPage != null) {
            accountPage.fragment.onDestroy();
            accountPage = null;
        }
    }

    private Page open(LoginViewModel model, ViewGroup parent) {
        // previousTag is read before the caller replaces current, so it names the page being left;
        // pages in the account container never get one.
        if (parent == container) {
            model.previousTag = current == null ? null : current.model.getConfig().key;
        }
        // The entrance hash selects the fragment class, and bindParams gives the fragment its
        // model before its view is made.
        BaseFragment fragment = BaseFragment.create(activity, this, model.getConfig().hash, storage).bindParams(model);
        View view = fragment.createView(activity.getLayoutInflater(), parent, null);
        // The new view is made before the old one is removed, so afterwards the parent holds only
        // the new page's view.
        parent.removeAllViews();
        parent.addView(view);
        return new Page(model, fragment, view);
    }
}
