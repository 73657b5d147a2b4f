package fr.zalritia.core.interfaces;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adaptateur sur une liste : seul getView reste à écrire.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

	protected List<T> datas;

	public SimpleBaseAdapter(List<T> datas) {
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
