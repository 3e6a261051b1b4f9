/*
 * One listener is made per fetch, so the result arrives with the item the fetch was started for.
 * Results go to onFetchResult through the subclass name. Status codes -3 and -1 overwrite
 * lastErrorMessage, and other codes change nothing.
 */
package com.melvetia.sultan_omani;

/**
 * Listens to the fetch for one AudioItem and hands the result back to outer together with that
 * item.
 */
final class Audioplayer_1581257138_0741cf57b5_FetchListener  implements Callbacks.ProgressListener {
	final Audioplayer_1581257138_0741cf57b5 outer;
	final AudioItem item;

	Audioplayer_1581257138_0741cf57b5_FetchListener(Audioplayer_1581257138_0741cf57b5 player, AudioItem item) {
		outer = player;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void onStatus(String msg, int code) {
		/* Only codes -3 and -1 carry a message worth keeping */
		if (code == -3 || code == -1) {
			outer.lastErrorMessage = msg;
		}

	}

	/** {@inheritDoc} */
	@Override
	public final void onResult(FetchResult fetchResult) {
		Audioplayer_1581257138_0741cf57b5.onFetchResult(outer, item, fetchResult);
	}
}
