/* Stand-in for the Star Micronics StarIO Extension SDK: builds customer display bytes. */
package com.starmicronics.starioextension;

public interface IDisplayCommandBuilder {

    enum InternationalType {USA, France}

    void appendClearScreen();

    void appendInternational(InternationalType international);

    void append(byte[] data);

    byte[] getPassThroughCommands();
}
