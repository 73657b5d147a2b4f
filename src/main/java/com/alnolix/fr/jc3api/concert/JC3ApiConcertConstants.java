package com.alnolix.fr.jc3api.concert;

/**
 * Constants of the Concert protocol.
 */
public interface JC3ApiConcertConstants {
}
