/*
 * Stand-in for the AndroidX AppCompatActivity: the same activity as e, under its full name.
 */
package androidx.appcompat.app;

public class AppCompatActivity extends e
{
}
