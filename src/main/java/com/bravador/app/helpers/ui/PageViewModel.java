/*
 * Keeps a page index in LiveData that setIndex updates; setValue must run on the main thread.
 */
package com.bravador.app.helpers.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {

    private MutableLiveData<Integer> mIndex = new MutableLiveData<>();

    public void setIndex(int index) {
        mIndex.setValue(index);
    }
}
