@NullMarked
package io.papermc.pearl.console;

import org.jspecify.annotations.NullMarked;
