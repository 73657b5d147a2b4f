package fr.zalritia.commons;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base générique des holders de vue
 */
public abstract class CommonsHolder {

	protected Activity activity;
	protected ViewGroup viewGroup;

	protected View itemView;

	public CommonsHolder(Activity activity, ViewGroup viewGroup){
		this.activity = activity;
		this.viewGroup = viewGroup;
	}

	/**
	 * La vue; si besoin lancer l'inflate ...
	 */
	public View getView(){
		// The view is inflated once, and later calls return the same instance. initView runs after
		// itemView is assigned, so it can look up child views.
		if(itemView == null){
			itemView = inflateView(activity.getLayoutInflater(),viewGroup);
			initView();
		}
		return itemView;
	}

	protected LayoutInflater getLayoutInflater(){
		return activity.getLayoutInflater();
	}

	/**
	 * Ici on fait un inflate du layout
	 */
	public abstract View inflateView(LayoutInflater layoutInflater, ViewGroup parent);
	/**
	 * Ici on fait la récupération des References
	 */
	protected void initView(){ }
}
