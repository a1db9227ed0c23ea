#!/usr/bin/perl
# Rewrites the unpacked copies of library resources (never src/main/res) into the forms that
# Debian's aapt (v1, framework of API 29) reads; with --r, adds to the generated R sources the
# styleable fields of the attributes dropped here. See build-notes.md.
use strict;
use warnings;
use File::Find;

my %newer = map { $_ => 1 } qw(lStar);   # framework attributes that API 29 lacks
my $dropped = join '|', keys %newer;

if ($ARGV[0] eq '--r') {
  # Each styleable that lost an android: attribute gets its field back, as an alias of the
  # library's own attribute of that name (core reads ColorStateListItem_android_lStar).
  open my $list, '<', 'target/aar/dropped-attrs.txt' or exit 0;
  my @dropped = <$list>;
  close $list;
  chomp @dropped;
  find(sub {
    return unless /^R\.java$/;
    local $/; open my $in, '<', $_ or die; my $s = <$in>; close $in;
    my $add = '';
    for (@dropped) {
      my ($styleable, $attr) = split / /;
      next if $s =~ /\b${styleable}_android_$attr\b/ || $add =~ /\b${styleable}_android_$attr\b/;
      next unless $s =~ /public static (?:final )?int ${styleable}_$attr\s*=\s*(\d+);/;
      $add .= "        public static final int ${styleable}_android_$attr = $1;\n";
    }
    $s =~ s/(public static final class styleable \{\n)/$1$add/ if $add;
    open my $out, '>', $_ or die; print $out $s; close $out;
  }, $ARGV[1]);
  exit 0;
}

my $dir = $ARGV[0];
open my $dropped_list, '>>', 'target/aar/dropped-attrs.txt' or die;
find(sub {
  return unless /\.xml$/;
  my $f = $_;
  local $/; open my $in, '<', $f or die; my $s = <$in>; close $in;
  my $orig = $s;
  if ($File::Find::dir =~ m{/values[^/]*$}) {
    $s =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    $s =~ s{<id name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    $s =~ s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
    $s =~ s{(<declare-styleable name="([^"]+)"[^>]*>)(.*?)(</declare-styleable>)}{
      my ($open, $name, $body, $close) = ($1, $2, $3, $4);
      $body =~ s{<attr\b([^>]*\bname="android:[^"]+"[^>]*)>}{ my $a = $1; $a =~ s/\s+format="[^"]*"//; "<attr$a>" }ge;
      while ($body =~ s{\s*<attr name="android:($dropped)"[^>]*/>}{}) { print $dropped_list "$name $1\n"; }
      "$open$body$close"
    }gse;
    $s =~ s{\s*<item name="android:(?:$dropped)"[^>]*>[^<]*</item>}{}g;
  }
  if ($File::Find::dir =~ m{/(layout|color|drawable)[^/]*$}) {
    $s =~ s{"\@id/}{"\@+id/}g;
    $s =~ s{\s+android:(?:$dropped)="[^"]*"}{}g;
  }
  if ($s ne $orig) { open my $out, '>', $f or die; print $out $s; close $out; }
}, $dir);
