/*
 * Appends each emitted file to the activity's shared result list and refreshes the filtered view
 * in batches.
 */
package pro.ralderel.recoverdroid

import kotlinx.coroutines.flow.FlowCollector
import pro.ralderel.recoverdroid.model.RecoveredFile

internal class RecoveredFileCollector(
        private val activity: MainActivity
    ) : FlowCollector<RecoveredFile> {
        override suspend fun emit(value: RecoveredFile) {
            activity.allResults.add(value)
            // Refresh the visible list every 10 results.
            if (activity.allResults.size % 10 == 0) {
                activity.applyFilter()
            }
        }
    }
