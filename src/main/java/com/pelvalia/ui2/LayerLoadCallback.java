/*
 * Receives the answer to a layer detail request for a LayerDetailsFragment. It first closes and
 * clears the fragment's loading dialog. On success it binds the returned layer; on failure it
 * shows a toast and finishes the activity.
 */
package com.pelvalia.ui2;

import android.widget.Toast;

import com.pelvalia.player.R;
import com.pelvalia.request.BaseResponse;
import com.pelvalia.request.LayerResponse;
import com.pelvalia.request.ResponseListener;

class LayerLoadCallback implements ResponseListener {

    final LayerDetailsFragment owner;

    LayerLoadCallback(LayerDetailsFragment owner) {
        this.owner = owner;
    }

    public void onLayerLoaded(LayerResponse response) {

        // The null check and reset keep a second response from dismissing the same dialog twice.
        if (owner.loadingDialog != null) {
            owner.loadingDialog.dismiss();
            owner.loadingDialog = null;
        }

        if (!response.isSuccess()) {

            // error code 10: the layer has been deleted
            if (response.getErrorCode() == 10) {
                Toast.makeText(owner.getActivity(), R.string.error_layer_deleted,
                        Toast.LENGTH_SHORT).show();

                owner.getActivity().finish();
                return;
            } else {
                Toast.makeText(owner.getActivity(), R.string.status_something_went_wrong,
                        Toast.LENGTH_SHORT).show();

                owner.getActivity().finish();
            }

        } else {
            owner.bindLayer(response.getLayer());
        }
    }

    @Override
    public void handleResponse(BaseResponse response) {
        // The request is expected to answer with a LayerResponse; any other response type throws
        // ClassCastException here.
        onLayerLoaded((LayerResponse) response);
    }

}
