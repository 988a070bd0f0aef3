package com.soltatra.kernel.ext.security.channel;

/**
 * What a key pair's certificate is for; masters and host CAs issue certificates.
 */
public enum KeyPairPurpose
{
    /**
     * Matches generateCSR's choices: TRUE for client, FALSE for server, null for CA.
     */
    CLIENT, SERVER, CA
}
