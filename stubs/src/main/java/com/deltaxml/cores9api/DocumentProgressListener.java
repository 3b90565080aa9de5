/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.cores9api;

public interface DocumentProgressListener {
    void reportCompareFinish(long timestamp, long duration);
    void reportCompareHeartbeat();
    void reportCompareStart();
    void reportFilterFinish(PipelineLocationEntry stage, long timestamp, long duration);
    void reportFilterOrSubchainSkipped(PipelineLocationEntry stage, int details);
    void reportFilterStart(PipelineLocationEntry stage);
    void reportLoadFinish(PipelineLocationEntry stage, long timestamp, long duration);
    void reportLoadStart(PipelineLocationEntry stage);
    void reportNumberOfStages(int stages);
    void reportSaveFinish(long timestamp, long duration);
    void reportSaveStart();
    void reportSubchainEnter(PipelineLocationEntry enteringBlock);
    void reportSubchainExit(PipelineLocationEntry enteringBlock, long timestamp, long duration);
    void reportFlatteningPreProcessingFinish(PipelineLocationEntry stage, long timestamp, long duration);
    void reportFlatteningPreProcessingStart(PipelineLocationEntry stage);
}
