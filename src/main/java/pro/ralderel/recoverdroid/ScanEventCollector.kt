/*
 * Routes scan events to the activity. Found files go into the shared result list, and progress
 * events are passed on. The finish event fills the progress bar and writes the final count of
 * useful results. The visible list is refreshed only at every tenth result.
 */
package pro.ralderel.recoverdroid

import kotlinx.coroutines.flow.FlowCollector
import pro.ralderel.recoverdroid.model.ScanEvent

internal class ScanEventCollector(
        private val activity: MainActivity
    ) : FlowCollector<ScanEvent> {
        override suspend fun emit(value: ScanEvent) {
            when (value) {
                is ScanEvent.Item -> {
                    activity.allResults.add(value.file)
                    // Refresh the visible list every 10 results.
                    if (activity.allResults.size % 10 == 0) {
                        activity.applyFilter()
                    }
                }
                is ScanEvent.Progress -> activity.updateProgress(value)
                is ScanEvent.Finished -> {
                    // Sets the bar to full on finish, whatever value the last progress event
                    // reported.
                    activity.binding.progressBar.progress = 100
                    activity.binding.textStatus.text = "Escaneo compartido terminado. ${activity.formatNumber(value.candidatesFound)} resultados útiles."
                }
            }
        }
    }
