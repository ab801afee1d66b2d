/*
 * Wraps another PrintDocumentAdapter and forwards the start, layout, write and finish callbacks to
 * it with their arguments unchanged, so the wrapped adapter does all the work and reports its
 * results through the callbacks it receives.
 */
package com.prisavia.woad;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

public class PrintAdapterWrapper extends PrintDocumentAdapter {
	private final PrintDocumentAdapter delegate;

	public PrintAdapterWrapper(final PrintDocumentAdapter delegate) { this.delegate = delegate; }

	@Override
	public void onFinish() { delegate.onFinish(); }

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
		// The callback and cancellation signal go to the delegate, which must report the layout
		// result itself.
		delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
	}

	@Override
	public void onStart() { delegate.onStart(); }

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
		 delegate.onWrite(pages, destination, cancellationSignal, callback);
	}
}
