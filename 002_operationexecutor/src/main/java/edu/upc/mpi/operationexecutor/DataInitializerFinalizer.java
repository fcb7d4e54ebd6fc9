/*
 * Hook pair that Controller calls: initData when construction ends, finalizeData from close.
 */
package edu.upc.mpi.operationexecutor;

public interface DataInitializerFinalizer {
    
    void initData() throws Exception;
    
    void finalizeData() throws Exception;
    
}
