// Stand-in for the push-notifications plugin's service, built on Firebase Cloud Messaging, which
// can't be had here (see the FirebaseMessagingService stand-in).
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Empty, unlike the plugin's service, which forwards messages and new tokens to the plugin.
 */
public class MessagingService extends FirebaseMessagingService {}
