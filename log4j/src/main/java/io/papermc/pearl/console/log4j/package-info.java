@NullMarked
package io.papermc.pearl.console.log4j;

import org.jspecify.annotations.NullMarked;
