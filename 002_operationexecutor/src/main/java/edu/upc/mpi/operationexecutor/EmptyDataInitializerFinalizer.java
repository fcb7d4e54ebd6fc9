/*
 * Default hook used by Controller's four-argument constructor; its initData leaves the data
 * unchanged.
 */
package edu.upc.mpi.operationexecutor;

public class EmptyDataInitializerFinalizer implements DataInitializerFinalizer {

    @Override
    public void initData() {
        
    }

    @Override
    public void finalizeData() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
