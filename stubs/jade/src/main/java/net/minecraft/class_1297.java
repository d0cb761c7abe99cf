// Stand-in of the game client's entity base class (002_jade only tests its subtypes).
package net.minecraft;

public class class_1297 {
}
