/*
 * Hosts an HnTrustListView inside a preference row and caches the created row view, so every bind
 * reuses the same view and its list state. Each bind looks up the list view again and calls the
 * bind listener, which can then reach it through getListView.
 */
package com.hihonor.trustagent.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.hihonor.trustagent.R;

import app.util.TrustAgentListener;

/**
 * TrustAgentPreference
 *
 */
public class TrustAgentPreference extends Preference {
    private HnTrustListView listView;
    private TrustAgentListener bindListener;
    private View cachedView;

    /**
     * TrustAgentPreference
     *
     * @param context context
     */
    public TrustAgentPreference(Context context) {
        this(context, null);
    }

    /**
     * TrustAgentPreference
     *
     * @param context   context
     * @param attrs     the attribute set
     */
    public TrustAgentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null until the first bind.
     */
    public HnTrustListView getListView() {
        return listView;
    }

    public void setBindListener(TrustAgentListener listener) {
        this.bindListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        if (view == null) {
            return;
        }
        super.onBindView(view);
        // 绑定view内层的列表信息
        listView = view.findViewById(R.id.trust_list_view);
        if (bindListener != null) {
            bindListener.onStateChanged();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The cached view is returned for any parent once created.
        if (cachedView != null) {
            return cachedView;
        }
        cachedView = super.onCreateView(parent);
        return cachedView;
    }
}
