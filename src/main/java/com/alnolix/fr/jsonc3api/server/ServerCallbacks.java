package com.alnolix.fr.jsonc3api.server;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;

import org.apache.log4j.Logger;

/**
 * What the server needs from its host: session state, outbound messages, and factories for the
 * C3Net, C3Sim and PCLUtils back ends, each built from the same callbacks, parameters and logger.
 */
public interface ServerCallbacks {

    /**
     * Is session opened ?
     *
     * @return opened or not
     */
    boolean isSessionOpened();

    /**
     * Sends message to client.
     *
     * @param msgJson : message as JSON string
     * @param urgent  : urgent message
     * @return success or not
     */
    boolean sendMessageToClient(String msgJson, boolean urgent);

    /**
     * C3Net factory.
     *
     * @param callbacks : JC3API callbacks
     * @param params    : JC3API parameters
     * @param logger    : logger
     * @return JC3ApiInterface
     */
    JC3ApiInterface createC3Net(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger);

    /**
     * C3Sim factory.
     *
     * @param callbacks : JC3API callbacks
     * @param params    : JC3API parameters
     * @param logger    : logger
     * @return JC3ApiInterface
     */
    JC3ApiInterface createC3Sim(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger);

    /**
     * PCLUtils factory.
     *
     * @param callbacks : JC3API callbacks
     * @param params    : JC3API parameters
     * @param logger    : logger
     * @return PclUtilsInterface
     */
    PclUtilsInterface createPCLUtils(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger);
}
