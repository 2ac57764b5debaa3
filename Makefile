# Run by Maven in generate-sources (JAVA_HOME given): unpacks the AARs that Maven copied to
# target/aar, links the resources with aapt (R.java and the resource apk that Robolectric reads)
# and builds the JNI libraries into target/native.

# the sound-map server that liblocuscast talks to (the stub in stubs/ on this machine)
SOUNDMAP_HOST ?= 127.0.0.1
SOUNDMAP_PORT ?= 8090

T        = target
AARS     = $(wildcard $(T)/aar/*.aar)
FRAMEWORK = /usr/share/android-framework-res/framework-res.apk
CFLAGS  += -O2 -fPIC -Wall -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux \
           -DSOUNDMAP_HOST='"$(SOUNDMAP_HOST)"' -DSOUNDMAP_PORT=$(SOUNDMAP_PORT)
NATIVE   = $(T)/native

all: $(T)/aar.stamp $(T)/res.apk $(NATIVE)/liblocuscast.so

$(T)/aar.stamp: $(AARS)
	mkdir -p $(T)/classes
	for a in $(AARS); do d=$${a%.aar}; rm -rf $$d; unzip -qo $$a -d $$d; \
	  for j in $$d/classes.jar $$d/libs/*.jar; do [ -f $$j ] && unzip -qo $$j -d $(T)/classes; done; \
	done; touch $@

$(T)/res.apk: $(T)/aar.stamp src/main/AndroidManifest.xml $(shell find src/main/res)
	mkdir -p $(T)/generated-sources/r $(T)/test-classes/com/android/tools
	aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $(FRAMEWORK) \
	  -S src/main/res $$(for d in $(T)/aar/*/res; do echo -S $$d; done) \
	  --extra-packages $$(for d in $(T)/aar/*/; do [ -s $$d/R.txt ] && \
	    sed -n 's/.*package="\([^"]*\)".*/\1/p' $$d/AndroidManifest.xml; done | paste -sd:) \
	  -J $(T)/generated-sources/r -F $@
	printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.daldato.locuscast\n' \
	  $(CURDIR)/$@ $(CURDIR)/src/main/AndroidManifest.xml > $(T)/test-classes/com/android/tools/test_config.properties

$(NATIVE)/liblocuscast.so: $(wildcard src/main/jni/*.c src/main/jni/*.h) Makefile
	mkdir -p $(NATIVE)
	for l in ogg vorbis json-c; do ln -sf $$(gcc -print-file-name=lib$$l.so) $(NATIVE)/lib$${l%-c}.so; done
	$(CC) $(CFLAGS) -shared -o $@ src/main/jni/*.c -lvorbisenc -lvorbis -logg -ljson-c -lpthread

.PHONY: all
