// Stand-in for TaCZ's com.tacz.guns.client.model.BedrockGunModel: a gun's Bedrock model.
package com.tacz.guns.client.model;

public class BedrockGunModel {
}
