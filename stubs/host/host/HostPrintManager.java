// Stand-in for the device's print dialog and print spooler, which Robolectric lacks: its
// PrintManager.print only logs that printing is not available and never calls the adapter. Here
// print does what the print system does with the dialog's default choice, all pages: onStart,
// onLayout with the given attributes (A4 when there are none), onWrite of all pages into a file,
// and onFinish. It waits for each callback, which may arrive on another thread, and keeps a record
// of each job: its name, the page count of its PrintDocumentInfo, and the file written or the
// failure. Registered in robolectric.properties.
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Implements(PrintManager.class)
public class HostPrintManager {
    /** One print job as the spooler ended it: a file and its page count, or the failure. */
    public record Job(String name, int pages, File file, String failure) {}

    private static final long CALLBACK_WAIT_SECONDS = 30;
    private static final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        PrintAttributes chosen = attributes != null ? attributes
            : new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        Job job;
        documentAdapter.onStart();
        try {
            CompletableFuture<PrintDocumentInfo> layout = new CompletableFuture<>();
            Bundle metadata = new Bundle();
            metadata.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
            documentAdapter.onLayout(null, chosen, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    layout.complete(info);
                }

                public void onLayoutFailed(CharSequence error) {
                    layout.completeExceptionally(new IOException(String.valueOf(error)));
                }

                public void onLayoutCancelled() {
                    layout.completeExceptionally(new IOException("Layout cancelled"));
                }
            }, metadata);
            int pages = awaitCallback(layout).getPageCount();

            File file = File.createTempFile("print-job-", ".pdf");
            CompletableFuture<PageRange[]> write = new CompletableFuture<>();
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                documentAdapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        public void onWriteFinished(PageRange[] written) {
                            write.complete(written);
                        }

                        public void onWriteFailed(CharSequence error) {
                            write.completeExceptionally(new IOException(String.valueOf(error)));
                        }

                        public void onWriteCancelled() {
                            write.completeExceptionally(new IOException("Write cancelled"));
                        }
                    });
                awaitCallback(write);
            }
            job = new Job(printJobName, pages, file, null);
        } catch (Exception error) {
            job = new Job(printJobName, 0, null, error.getMessage());
        } finally {
            documentAdapter.onFinish();
        }
        synchronized (jobs) {
            jobs.add(job);
        }
        return null;
    }

    private static <T> T awaitCallback(CompletableFuture<T> callback) throws Exception {
        try {
            return callback.get(CALLBACK_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException error) {
            throw (Exception) error.getCause();
        } catch (TimeoutException error) {
            throw new IOException("The print adapter did not answer");
        }
    }

    /** The jobs that ended since the last call, oldest first. */
    public static List<Job> takeJobs() {
        synchronized (jobs) {
            List<Job> taken = new ArrayList<>(jobs);
            jobs.clear();
            return taken;
        }
    }

    @Resetter
    public static void reset() {
        takeJobs();
    }
}
