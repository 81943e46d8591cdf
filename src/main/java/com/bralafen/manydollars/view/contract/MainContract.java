/*
 * Declares View2, the callbacks a view gets from a load: an empty result, an UpdateDto, an error,
 * and completion.
 */
package com.bralafen.manydollars.view.contract;

import com.bralafen.manydollars.model.dto.UpdateDto;

public interface MainContract {

    interface View2 {
        void loadEmpty();

        void loadDone(UpdateDto result);

        void showError();

        void complete();
    }
}
